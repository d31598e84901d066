package com.ixvora.ixvora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ixvora.ixvora.ReferralSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignLoginTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.device("login-" + System.nanoTime());
    }

    private static CampaignLogin open(int campaignId) {
        CampaignLogin screen = Host.open(CampaignLogin.class, Host.loginScreen(campaignId));
        Host.waitUntil("the login form", () -> screen.isFinishing() || !screen.loadingDialog.isShowing());
        return screen;
    }

    private static TextView view(CampaignLogin screen, String text) {
        for (TextView view : Host.views(screen.findViewById(android.R.id.content), TextView.class)) {
            CharSequence shown = view instanceof AutoCompleteTextView ? view.getHint() : view.getText();
            if (shown != null && shown.toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private static void register(CampaignLogin screen) {
        view(screen, "Register").performClick();
        Host.waitUntil("the registration", screen::isFinishing);
    }

    @Test
    public void emailFormRegistersTheUser() throws Exception {
        CampaignLogin screen = open(101);
        assertEquals("Login Screen", Host.views(screen.findViewById(android.R.id.content), TextView.class).get(0).getText().toString());
        assertEquals("<h3>Sign up to refer friends</h3><p>Enter your email to get your referral link.</p>",
                Host.html(Host.views(screen.findViewById(android.R.id.content), WebView.class).get(0)));
        assertNull(view(screen, "Enter 10 digit mobile number"));
        String email = "ana" + System.nanoTime() + "@mail.example";

        view(screen, "Enter Name").setText("Ana");
        view(screen, "Enter Email Address").setText(email);
        register(screen);

        assertEquals(email, Host.preferences().getString("email", null));
        assertEquals("Ana", Host.preferences().getString("fname", null));
        assertTrue(Host.preferences().getBoolean("autoLogin", false));
        JSONObject user = new JSONObject(new String(app.openFileInput("ir_user_1001.txt").readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(email, user.getString("email"));
        assertTrue(user.getInt("userID") > 0);
        assertEquals(101, ReferralSdk.getInstance(screen).getCampaignId());
    }

    @Test
    public void mobileFormOfType1RegistersTheNumber() {
        CampaignLogin screen = open(102);
        String html = Host.html(Host.views(screen.findViewById(android.R.id.content), WebView.class).get(0));
        assertTrue(html, html.contains("<img src=\"https://www.backend.example/images/banner.png\""));
        assertTrue(html, html.contains("<h3><br />Join with your mobile</h3>\n<p class=\"lead\">We text your referral code to you.</p>"));
        assertNull(view(screen, "Enter Email Address"));
        String mobile = String.valueOf(System.nanoTime()).substring(0, 10);

        view(screen, "Enter 10 digit mobile number").setText(mobile);
        register(screen);

        assertEquals(mobile, Host.preferences().getString("mobile", null));
        assertEquals(102, ReferralSdk.getInstance(screen).getCampaignId());
    }

    @Test
    public void emptyOrMalformedFieldsAreRejected() {
        CampaignLogin screen = open(101);
        TextView email = view(screen, "Enter Email Address");
        for (String entered : new String[]{"", "ana@", "ana.mail.example"}) {
            email.setText(entered);
            view(screen, "Register").performClick();
            assertEquals("Enter Valid Email ID", ShadowToast.getTextOfLatestToast());
        }
        // The keyboard's Done runs the same checks.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, ShadowToast.shownToastCount());

        screen = open(102);
        TextView mobile = view(screen, "Enter 10 digit mobile number");
        for (String entered : new String[]{"", "55501", "abcdefghij"}) {
            mobile.setText(entered);
            view(screen, "Register").performClick();
            assertEquals("Enter Mobile Number", ShadowToast.getTextOfLatestToast());
        }
        Host.waitUntil("nothing sent", () -> true);
        assertFalse(screen.isFinishing());
        assertNull(Host.preferences().getString("mobile", null));
    }

    @Test
    public void termsAndHowItWorksOpenTheirDialogs() {
        CampaignLogin screen = open(101);

        String[][] dialogs = {{"Terms And Conditions", "Credit is given"}, {"How It Works", "you both get credit"}};
        for (String[] dialog : dialogs) {
            view(screen, dialog[0]).performClick();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            List<WebView> pages = Host.views(shadowOf(shown).getView(), WebView.class);
            assertTrue(Host.html(pages.get(0)).contains(dialog[1]));
        }
    }

    @Test
    public void inactiveCampaignOpensTheInactiveScreen() {
        CampaignLogin screen = open(103);

        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IRInActiveCampaign.class.getName(), next.getComponent().getClassName());
        assertEquals(103, next.getIntExtra("campaignID", 0));
    }

    @Test
    public void missingConfigurationClosesWithTheErrorToast() {
        Host.encodedBrandId("not-the-brands");

        CampaignLogin screen = open(101);

        assertTrue(screen.isFinishing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
}
