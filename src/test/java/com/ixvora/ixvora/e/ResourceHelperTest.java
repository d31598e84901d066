package com.ixvora.ixvora.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;
import android.graphics.Typeface;

import com.ixvora.ixvora.ui.Host;
import com.ixvora.ixvora.ui.Themed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

    @After
    public void tearDown() {
        Themed.VALUES.clear();
    }

    private static ResourceHelper helper(Object... values) {
        return new ResourceHelper(Themed.open(values));
    }

    @Test
    public void valuesFallBackToTheirDefaults() {
        ResourceHelper helper = helper("color/ir_statusBarColor", 0xFF010203, "integer/ir_zero", 0, "integer/ir_negative", -4,
                "integer/ir_titleFontSize", 18, "string/ir_empty", "", "string/ir_tnc", "Rules", "string/ir_err_msg", "Oops");

        assertEquals(0xFF010203, helper.getColorResource("ir_statusBarColor", "#4cae4c"));
        assertEquals(Color.parseColor("#4cae4c"), helper.getColorResource("ir_absent", "#4cae4c"));
        assertThrows(IllegalArgumentException.class, () -> helper.getColorResource("ir_statusBarColor", "#4cae"));
        assertEquals(0, helper.getIntegerResource("ir_zero", 15));
        assertEquals(15, helper.getIntegerResource("ir_absent", 15));
        assertEquals(150, helper.getPositiveInteger("ir_zero", 150));
        assertEquals(150, helper.getPositiveInteger("ir_negative", 150));
        assertEquals(18, helper.getPositiveInteger("ir_titleFontSize", 150));
        assertEquals("Rules", helper.getStringResource("ir_tnc", "Terms"));
        assertEquals("Terms", helper.getStringResource("ir_empty", "Terms"));
        assertEquals("", helper.getStringValue("ir_empty"));
        assertNull(helper.getStringValue("ir_absent"));
        helper.showErrorToast(false);
        assertEquals("Oops", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textStyleWordsMapToTypefaceStyles() {
        String[] words = {"normal", "bold", "italic", "bold-italic", "heavy"};
        int[] styles = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC, Typeface.BOLD};
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], styles[i], helper("string/ir_actionbarTitleStyle", words[i]).getTextStyle("ir_actionbarTitleStyle", Typeface.BOLD));
        }
        assertEquals(Typeface.ITALIC, helper().getTextStyle("ir_actionbarTitleStyle", Typeface.ITALIC));
    }

    @Test
    public void rgbaIsParsedAlphaFirstWithAlphaScaledTo255() {
        ResourceHelper helper = helper();
        assertArrayEquals(new int[]{127, 255, 128, 0}, helper.parseRgbaColor("rgba(255, 128, 0, 0.5)"));
        assertArrayEquals(new int[]{255, 10, 20, 30}, helper.parseRgbaColor("rgba(10.7,20,30,1)"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> helper.parseRgbaColor("rgba(10, 20)"));
    }

    @Test
    public void missingFontGivesTheDefaultTypeface() {
        assertSame(Typeface.DEFAULT, helper("string/ir_fontStyle", "fonts/absent.ttf").getCustomTypeface());
        assertSame(Typeface.DEFAULT, helper().getCustomTypeface());
    }

    @Test
    public void customLocaleComesFromThePreference() {
        Themed screen = Themed.open();
        ResourceHelper helper = new ResourceHelper(screen);
        Host.preferences().edit().putString("ir_custom_locale", "null").apply();
        helper.applyCustomLocale();
        assertEquals("en", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Host.preferences().edit().putString("ir_custom_locale", "fr").apply();
        helper.applyCustomLocale();
        assertEquals("fr", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Host.preferences().edit().putString("ir_custom_locale", "pt-BR").apply();
        helper.applyCustomLocale();
        assertEquals("pt_BR", screen.getResources().getConfiguration().getLocales().get(0).toString());
    }
}
