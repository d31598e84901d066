package com.ixvora.ixvora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvora.ixvora.ReferralSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarBuilderTest {

    @After
    public void tearDown() {
        Themed.VALUES.clear();
    }

    private static ViewGroup bar(Object... values) {
        return (ViewGroup) new ActionBarBuilder(Themed.open(values)).createActionBar();
    }

    private static int color(Drawable background) {
        return ((ColorDrawable) background).getColor();
    }

    @Test
    public void backgroundIsAnImageUrlADrawableOrAColour() {
        ViewGroup imageBar = bar("string/ir_actionbarBackground", "https://www.backend.example/images/bar.png");
        Host.waitUntil("the downloaded background", () -> imageBar.getBackground() instanceof BitmapDrawable);

        assertTrue(bar("string/ir_actionbarBackground", "share").getBackground() instanceof BitmapDrawable);
        assertEquals(Color.argb(127, 255, 128, 0), color(bar("string/ir_actionbarBackground", "rgba(255, 128, 0, 0.5)").getBackground()));
        assertEquals(0xFFFF5733, color(bar("string/ir_actionbarBackground", "#FF5733").getBackground()));
        for (String other : new String[]{"#FFF", "#80FF5733", "blue", ""}) {
            assertEquals(other, 0xFF3F51B5, color(bar("string/ir_actionbarBackground", other).getBackground()));
        }
        assertEquals(0xFF123456, color(bar("string/ir_actionbarBackground", "blue", "color/ir_actionbarDefaultBg", 0xFF123456).getBackground()));
    }

    @Test
    public void titleTakesItsTextColourSizeAndStyle() {
        TextView title = (TextView) bar("string/ir_actionbarLoginScreenTitle", "Sign in", "string/ir_actionbarTitleColor", "#112233",
                "integer/ir_titleFontSize", 20, "string/ir_actionbarTitleStyle", "italic").getChildAt(1);
        assertEquals("Sign in", title.getText().toString());
        assertEquals(0xFF112233, title.getCurrentTextColor());
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(android.graphics.Typeface.ITALIC, title.getTypeface().getStyle());

        title = (TextView) bar("string/ir_actionbarTitleColor", "rgba(0, 0, 255, 1)").getChildAt(1);
        assertEquals("Login Screen", title.getText().toString());
        assertEquals(0xFF0000FF, title.getCurrentTextColor());
        assertEquals(0xFF4CAE4C, ((TextView) bar("string/ir_actionbarTitleColor", "#12345").getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFFABCDEF, ((TextView) bar("string/ir_actionbarTitleColor", "red",
                "color/ir_actionbarDefaultTitleColor", 0xFFABCDEF).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void closeButtonIsTextOrImageAndClosesTheScreen() {
        Button text = (Button) bar("string/ir_actionbarButtonTitle", "Back to shop", "string/ir_btnTintColor", "#00FF00").getChildAt(3);
        assertEquals("Back to shop", text.getText().toString());
        assertEquals(0xFF00FF00, text.getCurrentTextColor());
        assertEquals("Done", ((Button) bar("string/ir_actionbarButtonTitle", "Return to the previous screen").getChildAt(3)).getText().toString());

        ImageButton drawn = (ImageButton) bar("string/ir_actionbarButtonTitle", "share").getChildAt(3);
        assertNotNull(drawn.getBackground());
        ImageButton downloaded = (ImageButton) bar("string/ir_actionbarButtonTitle", "https://www.backend.example/images/close.png",
                "string/ir_btnTintColor", "#FF0000").getChildAt(3);
        Host.waitUntil("the downloaded close image", () -> downloaded.getDrawable() != null);
        assertNotNull(downloaded.getColorFilter());

        ReferralSdk.shareScreenClosed = false;
        Themed screen = Themed.open("string/ir_actionbarButtonTitle", "share");
        View close = ((ViewGroup) new ActionBarBuilder(screen).createActionBar()).getChildAt(3);
        close.performClick();
        assertTrue(ReferralSdk.shareScreenClosed);
        assertTrue(screen.isFinishing());
    }
}
