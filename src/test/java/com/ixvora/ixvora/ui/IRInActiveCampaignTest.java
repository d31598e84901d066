/*
 * Checks that the inactive-campaign screen shows the campaign's ended text in a WebView, with a
 * spinner until the page finishes. Also checks that it closes with an error toast when there is no
 * campaign, no text, or the request fails.
 */
package com.ixvora.ixvora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IRInActiveCampaignTest {

    @Before
    public void setUp() {
        // A fresh ANDROID_ID per test, taken from nanoTime, makes each test start as a new user.
        Host.device("inactive-" + System.nanoTime());
    }

    private static IRInActiveCampaign open(int campaignId) {
        IRInActiveCampaign screen = Host.open(IRInActiveCampaign.class, Host.inactiveScreen(campaignId));
        View content = screen.findViewById(android.R.id.content);
        // Waits until the WebView has been added, or until the screen closes on an error.
        Host.waitUntil("the inactive text", () -> screen.isFinishing() || !Host.views(content, WebView.class).isEmpty());
        return screen;
    }

    @Test
    public void showsTheInactiveTextAndHidesTheSpinnerOnceLoaded() {
        IRInActiveCampaign screen = open(103);
        View content = screen.findViewById(android.R.id.content);
        WebView page = Host.views(content, WebView.class).get(0);
        ProgressBar spinner = Host.views(content, ProgressBar.class).get(0);
        assertEquals("Refer and Earn", Host.views(content, TextView.class).get(0).getText().toString());
        assertEquals("<h3>The summer campaign has ended</h3><p>Thanks for sharing! Look out for the next one.</p>", Host.html(page));
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // The shadow WebView never calls its client on its own, so the test reports the page as
        // finished.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);

        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void noCampaignNoTextOrAFailedRequestClosesWithTheErrorToast() {
        for (int campaignId : new int[]{0, 101}) {
            ShadowToast.reset();
            assertTrue(open(campaignId).isFinishing());
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // A wrong encoded brand id makes the campaign request fail.
        Host.encodedBrandId("not-the-brands");
        assertTrue(open(103).isFinishing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
}
