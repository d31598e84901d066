package com.ixvora.ixvora.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.ixvora.ixvora.ReferralSdk;
import com.ixvora.ixvora.ui.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InviteTrackerTest {
    private Application app;
    private int userId;

    /** The host app's user, registered with the server. */
    @Before
    public void setUp() throws Exception {
        app = Host.device("tracker-" + System.nanoTime());
        URL url = new URL("https://www.backend.example/campaign/mobile_app/userDetails?bid=1001&bid_e=k7Qx2pLm&email=t"
                + System.nanoTime() + "%40mail.example");
        try (InputStream in = url.openStream()) {
            userId = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("userID");
        }
    }

    private void track(String source, int userId, int campaignId) {
        Bundle params = new Bundle();
        params.putString("source", source);
        params.putInt("userID", userId);
        params.putInt("campaignID", campaignId);
        new InviteTracker(app, params).trackInvite();
    }

    private static String stats(String campaignId) throws Exception {
        return new JSONObject(Host.preferences().getString("referral_stats", "{}")).optString(campaignId);
    }

    private static void waitForStats(String text) {
        Host.waitUntil(text, () -> {
            try {
                return stats("101").contains(text);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aliasesAreNormalisedAndTheStatsAndThanksStored() throws Exception {
        Host.preferences().edit().putString("referral_stats", "{\"102\":\"kept\"}").apply();

        track("WhatsApp", userId, 101);
        track("G+", userId, 101);
        track("referral_link_invites_app", userId, 101);

        waitForStats("Invites sent: 3 (gShare 1, referral_link_invites_app 1, watsapp 1)");
        // The thanks is stored just after the stats, so it is waited for too.
        Host.waitUntil("the last thanks", () -> "Thanks for inviting your friends (referral_link_invites_app)!"
                .equals(Host.preferences().getString("invite_thanks", null)));
        assertEquals("kept", stats("102"));
    }

    @Test
    public void nothingIsSentWithoutASourceOrAnId() throws Exception {
        ReferralSdk.showInviteLogs = false;
        track("", userId, 101);
        track(null, userId, 101);
        track("myspace", userId, 101);
        track("sms", 0, 101);
        track("sms", userId, 0);
        // Invites run one after another: once this one is stored, the ones above are done.
        track("SMS", userId, 101);

        waitForStats("sms 1");
        assertEquals("<h4>My referral statistics</h4><p>Invites sent: 1 (sms 1)</p><p>Contacts synced: 0</p>", stats("101"));
        assertTrue(ReferralSdk.showInviteLogs);
    }
}
