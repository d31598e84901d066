/*
 * Tests the share screen end to end against the server the SDK reaches. It covers filling the
 * campaign page and referral link, reusing the cached user file, and sharing through the link box
 * and the icon grid. It also covers the dialogs, the clipboard and contact-sync invites, and each
 * way the screen closes or forwards. Each test gets a fresh device with every share package and a
 * cleared static closed flag, opens the screen and waits until it has loaded or closed. It then
 * checks views, started intents, toasts and stored preferences. writeUserFile() seeds the cached
 * user file before a screen opens.
 */
package com.ixvora.ixvora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvora.ixvora.ReferralSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.device("share-" + System.nanoTime(), Host.SHARE_APPS);
        // This is a static field, so without this reset its value would carry over from an earlier
        // test.
        ReferralSdk.shareScreenClosed = false;
    }

    private ShareScreen open(int campaignId) {
        ShareScreen screen = Host.open(ShareScreen.class, Host.shareScreen(campaignId));
        Host.settled(screen);
        return screen;
    }

    private static String link(ShareScreen screen) {
        return screen.linkText.getText().toString();
    }

    private static TextView label(ShareScreen screen, String text) {
        for (TextView view : Host.views(screen.findViewById(android.R.id.content), TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no label " + text);
    }

    private static String stats(int campaignId) throws Exception {
        String stored = Host.preferences().getString("referral_stats", null);
        // Statistics are stored as JSON keyed by the campaign id as a string. A missing store and
        // a missing key both give an empty string.
        return stored == null ? "" : new JSONObject(stored).optString(campaignId + "");
    }

    private static Intent shared(ShareScreen screen) {
        // Consumes the next started activity, so each call checks a new share.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void firstOpenFillsTheCampaignThroughTheLoader() {
        ShareScreen screen = open(101);

        String link = link(screen);
        assertTrue(link, link.startsWith("https://shop.example/r/101/"));
        String html = Host.html(screen.webView);
        assertTrue(html, html.contains("share your link " + link + " or your code "));
        // No braces left means every placeholder in the page was filled.
        assertFalse(html, html.contains("{"));
        assertEquals("Sharing Screen", ((TextView) Host.views(screen.findViewById(android.R.id.content), TextView.class).get(0)).getText().toString());
        // The first open stored the user and set the flag that later opens check.
        assertTrue(Host.preferences().getBoolean("UserFileWritten", false));
    }

    @Test
    public void laterOpenReadsTheCachedUserFileForFormType1() throws Exception {
        ShareScreen first = open(102);
        assertTrue(Host.html(first.webView), Host.html(first.webView).contains("<h3><br />Give 10, get 10, </h3>"));
        first.finish();
        // Reads the user file the first open wrote and changes only its name. A greeting with that
        // name then proves the second open used the file and not the server.
        JSONObject user = new JSONObject(new String(app.openFileInput("ir_user_1001.txt").readAllBytes(), StandardCharsets.UTF_8));
        writeUserFile(user.put("fname", "Mia"));

        ShareScreen screen = open(102);

        String html = Host.html(screen.webView);
        assertTrue(html, html.contains("<img src=\"https://www.backend.example/images/banner.png\""));
        assertTrue(html, html.contains("<h3><br />Give 10, get 10, Mia</h3>"));
        assertTrue(html, html.contains("Your code " + user.getString("referral_code") + " works at checkout: https://shop.example/r/102/"));
    }

    @Test
    public void linkBoxSharesTheLinkThenTheText() {
        ShareScreen screen = open(101);
        String link = link(screen);

        ((ViewGroup) screen.linkText.getParent()).getChildAt(2).performClick();

        // The click above, on the third child of the link row, starts a chooser whose text is the
        // link followed by the campaign's share text.
        Intent send = shared(screen);
        // The code is whatever follows the last slash, e.g. a link ending in /A5 gives A5.
        String code = link.substring(link.lastIndexOf('/') + 1);
        assertEquals(link + " I shop at Green Grocer, join with " + link + " and use " + code, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void iconsSendTheirTextsToTheirAppsAndReportInvites() throws Exception {
        ShareScreen screen = open(101);
        String link = link(screen);
        String code = link.substring(link.lastIndexOf('/') + 1);
        List<ImageView> icons = Host.icons(screen);
        // With all ten packages installed, the grid shows the contacts icon plus seven app icons.
        assertEquals(8, icons.size());

        List<String> apps = new ArrayList<>();
        // Skips index 0, the contacts icon, which asks for a permission instead of starting a
        // chooser.
        for (View icon : icons.subList(1, icons.size())) {
            icon.performClick();
            Intent send = shared(screen);
            apps.add(send.getPackage());
            if ("com.whatsapp".equals(send.getPackage())) {
                // The first app gets its own text: the code with the campaign suffix, and the link
                // with a query marker.
                assertEquals("Join me at Green Grocer with code " + code + "-101\n" + link + "?r=wa", send.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        assertEquals(List.of("com.whatsapp", "com.google.android.gm", "com.facebook.katana", "com.twitter.android",
                "com.linkedin.android", "com.android.mms", "org.telegram.messenger"), apps);

        // Invites are reported on worker threads, so the count of seven, one per app, is awaited
        // rather than asserted at once.
        Host.waitUntil("seven invites", () -> {
            try {
                return stats(101).contains("Invites sent: 7 (email 1, fbShare 1, linkedin 1, sms 1, telegram 1, tweet 1, watsapp 1)");
            } catch (Exception e) {
                // stats() throws checked exceptions, which a BooleanSupplier cannot, so they
                // become assertion failures.
                throw new AssertionError(e);
            }
        });
        assertTrue(Host.preferences().getString("invite_thanks", ""), Host.preferences().getString("invite_thanks", "").startsWith("Thanks for inviting"));
    }

    @Test
    public void statisticsTermsAndHowItWorksOpenTheirDialogs() {
        ShareScreen screen = open(101);

        String[][] dialogs = {{"My Referral Statistics", "Invites sent: 0"}, {"Terms And Conditions", "Credit is given"},
                {"How It Works", "you both get credit"}};
        for (String[] dialog : dialogs) {
            // Each label opens an AlertDialog holding a WebView, which is dismissed before the
            // next label is tapped.
            label(screen, dialog[0]).performClick();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shown.isShowing());
            String html = Host.html(Host.views(shadowOf(shown).getView(), WebView.class).get(0));
            assertTrue(html, html.contains(dialog[1]));
            shown.dismiss();
        }
    }

    @Test
    public void copyingTheReferralLinkReportsAnInvite() {
        ShareScreen screen = open(101);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

        // Putting the link on the clipboard is what the screen reports as an invite, and the
        // result shows up in invite_thanks.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link(screen)));

        Host.waitUntil("the link invite", () -> Host.preferences().getString("invite_thanks", "").contains("referral_link_invites_app"));
    }

    @Test
    public void contactsIconSyncsTheContactsOnceAllowed() throws Exception {
        ShareScreen screen = open(101);
        // The first cell of the grid's first row is the contacts icon.
        View contactsIcon = ((ViewGroup) screen.referralShareFragment.rootLayout.getChildAt(0)).getChildAt(0);
        String[] permission = {Manifest.permission.READ_CONTACTS};

        contactsIcon.performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        // The sleep gives any worker a denial might start time to run. The always-true wait then
        // idles the main looper once, so a toast it posted would be seen.
        Thread.sleep(500);
        Host.waitUntil("nothing", () -> true);
        assertNull(ShadowToast.getTextOfLatestToast());

        contactsIcon.performClick();
        // Granted on the application before the result arrives, so the screen's own permission
        // check agrees.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});

        Host.waitUntil("the sync toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Contact Sync Successful", ShadowToast.getTextOfLatestToast());
        // Two contacts are expected, one per row of Host.DeviceContacts.
        assertTrue(stats(101), stats(101).contains("Contacts synced: 2"));

        // Once allowed, a tap loads the contacts at once behind a wait dialog that the sync closes.
        ShadowToast.reset();
        contactsIcon.performClick();
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());
        Host.waitUntil("the second sync", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(waiting.isShowing());

        // Without the encoded brand id no sync goes out.
        Host.encodedBrandId(null);
        ShadowToast.reset();
        contactsIcon.performClick();
        Host.waitUntil("the failed sync", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Contact Sync Failed. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrInactiveCampaignOpensTheInactiveScreen() {
        // Campaign 103 is inactive and 999 is unknown, and both forward with the same id.
        for (int campaignId : new int[]{103, 999}) {
            ShareScreen screen = open(campaignId);

            assertTrue(screen.isFinishing());
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(IRInActiveCampaign.class.getName(), next.getComponent().getClassName());
            assertEquals(campaignId, next.getIntExtra("campaignID", 0));
        }
    }

    @Test
    public void missingConfigurationClosesWithTheErrorToast() {
        for (int campaignId : new int[]{104, 101}) {
            // Campaign 104 lacks its share texts; then the brand's encoded id is wrong.
            if (campaignId == 101) Host.encodedBrandId("not-the-brands");
            // The wrong brand id stays for the rest of the test. The toast and the flag are reset
            // each round, so each round's own result is checked.
            ShadowToast.reset();
            ReferralSdk.shareScreenClosed = false;

            ShareScreen screen = open(campaignId);

            assertTrue(screen.isFinishing());
            assertTrue(ReferralSdk.shareScreenClosed);
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void badCachedUserDataClosesWithTheErrorToast() throws Exception {
        // This is lenient JSON with unquoted keys and single quotes, which org.json accepts. The
        // campaign entry has a link but no unique_code or referral_stats, unlike the entry in the
        // next test's file.
        writeUserFile(new JSONObject("{userID: 5, email: 'a@b.example', fname: 'A', referral_code: 'A5',"
                + " userStats2: {'101': {referral_link: 'https://shop.example/r/101/A5'}}}"));

        ShareScreen screen = open(101);

        assertTrue(screen.isFinishing());
        assertTrue(ReferralSdk.shareScreenClosed);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedUserFileWithoutTheCampaignIsFetchedAgain() throws Exception {
        writeUserFile(new JSONObject("{userID: 5, email: '', fname: '', referral_code: 'A5', userStats2: {'102':"
                + " {referral_link: 'https://shop.example/r/102/A5', unique_code: 'A5-102', referral_stats: ''}}}"));

        // Only campaign 102 is cached, so opening 101 must fetch the user again to get its link.
        ShareScreen screen = open(101);

        assertTrue(link(screen), link(screen).startsWith("https://shop.example/r/101/"));
        assertFalse(Host.html(screen.webView), Host.html(screen.webView).contains("{"));
    }

    @Test
    public void backAndTheCloseButtonMarkTheScreenClosed() {
        ShareScreen screen = open(101);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(ReferralSdk.shareScreenClosed);

        ReferralSdk.shareScreenClosed = false;
        screen = open(101);
        // The first Button in layout order is the close button.
        Host.views(screen.findViewById(android.R.id.content), Button.class).get(0).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(ReferralSdk.shareScreenClosed);
    }

    @Test
    public void placeholdersOfMissingUserValuesAreRemoved() throws Exception {
        // Both JSON null and the string "null" count as missing values.
        writeUserFile(new JSONObject("{userID: 5, email: null, fname: 'null', referral_code: null, userStats2: {'101':"
                + " {referral_link: 'https://shop.example/r/101/A5', unique_code: null, referral_stats: ''}}}"));

        ShareScreen screen = open(101);

        // Each placeholder for a missing value becomes empty: the name after Hi, the code and its
        // bracketed unique code, and the contact address. For example, this gives "your code  ()".
        assertEquals("<h3>Invite friends, earn credit</h3><p>Hi , share your link https://shop.example/r/101/A5 or your code  (). Questions go to .</p>",
                Host.html(screen.webView));
    }

    @Test
    public void iconGridPadsItsLastRow() {
        for (String name : new String[]{"com.twitter.android", "com.linkedin.android", "com.android.mms", "org.telegram.messenger"}) {
            // Removing four packages leaves six, of which the contacts icon and three apps show.
            // Those four icons fill one row of three plus one more.
            shadowOf(app.getPackageManager()).removePackage(name);
        }

        ShareScreen screen = open(101);

        LinearLayout grid = screen.referralShareFragment.rootLayout;
        ViewGroup second = (ViewGroup) grid.getChildAt(1);
        assertEquals(3, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(3, second.getChildCount());
        assertEquals(View.VISIBLE, second.getChildAt(0).getVisibility());
        // The two padding cells are INVISIBLE rather than GONE, so they still take up their space
        // in the row.
        assertEquals(View.INVISIBLE, second.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, second.getChildAt(2).getVisibility());
        // A third row exists but stays empty.
        assertEquals(0, ((ViewGroup) grid.getChildAt(2)).getChildCount());
    }

    @Test
    public void campaignZeroShowsTheWidgetsDefaultCampaign() {
        ShareScreen screen = open(0);

        assertTrue(link(screen), link(screen).startsWith("https://shop.example/r/101/"));
        // Campaign 0 falls back to the widget's default, 101, which the SDK also records as its
        // campaign id.
        assertEquals(101, ReferralSdk.getInstance(screen).getCampaignId());
    }

    @Test
    public void failedUserRequestClosesTheScreen() throws Exception {
        // A null ANDROID_ID makes the user request fail, so the screen closes.
        Host.device(null);

        ShareScreen screen = open(101);

        assertTrue(screen.isFinishing());
        assertTrue(ReferralSdk.shareScreenClosed);

        // No connection to the server can be made; the last widget configuration is at hand.
        ReferralSdk.shareScreenClosed = false;
        SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This context trusts no certificates and fails every TLS handshake, so no HTTPS
        // connection succeeds while it is the default.
        SSLContext offline = SSLContext.getInstance("TLS");
        offline.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(offline.getSocketFactory());
        try {
            screen = Host.open(ShareScreen.class, Host.shareScreen(101));
            // Set before settled() pumps the looper, so the screen's queued work sees a stored
            // widget configuration.
            Host.preferences().edit().putBoolean("WidgetFileWritten", true).apply();
            Host.settled(screen);
        } finally {
            // Restored in finally, so later tests in this JVM connect normally even if the wait
            // fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }

        assertTrue(screen.isFinishing());
        assertTrue(ReferralSdk.shareScreenClosed);
    }

    private void writeUserFile(JSONObject user) throws Exception {
        try (FileOutputStream out = app.openFileOutput("ir_user_1001.txt", Context.MODE_PRIVATE)) {
            out.write(user.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Sets the same flag the first open sets, so the next open takes the cached file instead
        // of fetching.
        Host.preferences().edit().putBoolean("UserFileWritten", true).apply();
    }
}
