/*
 * Opens one SDK screen as a user would and prints what it shows, then plays the steps from the tap
 * property and prints what each step changed. Each test sets up the device through Host, opens the
 * screen with its intent and waits until it has loaded or closed. It then calls print() for the
 * first view and act() for the steps. For each step, act() snapshots the stored preferences and
 * the latest dialog and toast, runs the step through tap(), and pumps the looper for two seconds.
 * It then reports only what differs. describe() turns the view tree into one line per visible
 * widget.
 */
package com.ixvora.ixvora.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvora.ixvora.ReferralSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Objects;

/**
 * Opens one of the SDK's screens under Robolectric, its host here, with the intent a host app
 * sends, against the server stand-in, and prints what the screen shows. Not part of the test run;
 * the README gives the command for each screen, e.g.
 * stubs/with-server.sh mvn test -Dtest=ScreenStart#shareScreen -Dcampaign=101
 * -Dtap=step,step... then acts as the user and prints what follows each step: a label's or
 * button's text taps it, "hint=text" types into a field, "icon N" taps the Nth share icon,
 * "share" the link box's share button, "copy" copies the link, "allow" or "deny" answers the
 * contacts permission, "back" presses back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart {

    private static int campaign(int otherwise) {
        // Integer.getInteger reads the campaign system property and returns the fallback when the
        // property is absent or not a number.
        return Integer.getInteger("campaign", otherwise);
    }

    @Test
    public void shareScreen() {
        // Uses a fixed ANDROID_ID, unlike the test classes' per-test ids, so repeated runs act as
        // the same user.
        Host.device("start-device", Host.SHARE_APPS);
        ShareScreen screen = Host.open(ShareScreen.class, Host.shareScreen(campaign(101)));
        Host.settled(screen);
        print("ShareScreen", screen);
        act(screen);
    }

    @Test
    public void loginScreen() {
        Host.device("start-device");
        CampaignLogin screen = Host.open(CampaignLogin.class, Host.loginScreen(campaign(101)));
        // Applies the same readiness rule as Host.settled, using the login screen's own
        // loadingDialog.
        Host.waitUntil("the login form", () -> screen.isFinishing() || !screen.loadingDialog.isShowing());
        print("CampaignLogin", screen);
        act(screen);
    }

    @Test
    public void inactiveScreen() {
        Host.device("start-device");
        IRInActiveCampaign screen = Host.open(IRInActiveCampaign.class, Host.inactiveScreen(campaign(103)));
        View content = screen.findViewById(android.R.id.content);
        Host.waitUntil("the inactive text", () -> screen.isFinishing() || !Host.views(content, WebView.class).isEmpty());
        // The device's WebView tells the screen when its page has loaded.
        for (WebView webView : Host.views(content, WebView.class)) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        }
        print("IRInActiveCampaign", screen);
        act(screen);
    }

    private static void act(Activity screen) {
        // An absent property gives one empty step, which is skipped, so the screen is only
        // printed. Steps after the screen closes are skipped too.
        for (String step : System.getProperty("tap", "").split(",")) {
            if (step.isEmpty() || screen.isFinishing()) {
                continue;
            }
            SharedPreferences preferences = Host.preferences();
            String thanks = preferences.getString("invite_thanks", null);
            String stats = preferences.getString("referral_stats", null);
            // A missing value reads as the word null, e.g. "null null" before any login, so a
            // change to either value changes this string.
            String user = preferences.getString("email", null) + " " + preferences.getString("mobile", null);
            // This snapshot is taken before the step, and the dialog is later compared by
            // identity, so only a newly created dialog is reported.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String toast = ShadowToast.getTextOfLatestToast();
            StringBuilder out = new StringBuilder("> " + step + "\n");
            tap(screen, step.trim());
            long end = System.currentTimeMillis() + 2000;
            // The condition is only the deadline, so this pumps the main looper for a fixed two
            // seconds and lets requests the step started finish.
            Host.waitUntil("the step", () -> System.currentTimeMillis() > end);
            // Takes the next started intent off Robolectric's queue, so each one is reported once.
            // Only one is read per step.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                // A chooser wraps the real send intent, whose package and text are what the user
                // would share.
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                out.append("chooser for ").append(send.getPackage()).append(": ").append(send.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
            } else if (started != null) {
                out.append("opened ").append(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction()).append('\n');
            }
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                List<WebView> pages = Host.views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), WebView.class);
                out.append("dialog: ").append(pages.isEmpty() ? "" : Host.html(pages.get(0))).append('\n');
            }
            if (!Objects.equals(toast, ShadowToast.getTextOfLatestToast())) {
                out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
            if (!Objects.equals(thanks, preferences.getString("invite_thanks", null))) {
                out.append("invite_thanks: ").append(preferences.getString("invite_thanks", null)).append('\n');
            }
            if (!Objects.equals(stats, preferences.getString("referral_stats", null))) {
                out.append("referral_stats: ").append(preferences.getString("referral_stats", null)).append('\n');
            }
            if (!user.equals(preferences.getString("email", null) + " " + preferences.getString("mobile", null))) {
                // Printed when email or mobile changed. fname and autoLogin are shown alongside
                // but are not compared.
                out.append("stored user: ").append(preferences.getString("fname", null)).append(", ").append(preferences.getString("email", null))
                        .append(", ").append(preferences.getString("mobile", null)).append("; autoLogin ").append(preferences.getBoolean("autoLogin", false)).append('\n');
            }
            if (screen.isFinishing()) {
                out.append("closed; shareScreenClosed ").append(ReferralSdk.shareScreenClosed).append('\n');
            }
            System.out.println(out);
        }
    }

    private static void tap(Activity screen, String step) {
        View content = screen.findViewById(android.R.id.content);
        // The READ_CONTACTS result is delivered with request code 1, the same code ShareScreenTest
        // uses.
        String[] permission = {Manifest.permission.READ_CONTACTS};
        if (step.equals("back")) {
            screen.onBackPressed();
        } else if (step.equals("allow")) {
            // Granted on the application first, so a later permission check by the screen agrees
            // with the result delivered next.
            shadowOf(screen.getApplication()).grantPermissions(permission);
            screen.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        } else if (step.equals("deny")) {
            screen.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        } else if (step.equals("copy")) {
            ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("link", ((ShareScreen) screen).linkText.getText()));
        } else if (step.equals("share")) {
            ((ViewGroup) ((ShareScreen) screen).linkText.getParent()).getChildAt(2).performClick();
        } else if (step.startsWith("icon ")) {
            // Counts from 1 over the visible icons from Host.icons, so "icon 1" is the grid's
            // first icon. A number past the end throws.
            Host.icons((ShareScreen) screen).get(Integer.parseInt(step.substring(5)) - 1).performClick();
        } else {
            // Splits on the first = only, so the typed text may itself contain =.
            String[] typed = step.split("=", 2);
            for (TextView view : Host.views(content, TextView.class)) {
                // Fields are matched by hint and other text views by text. The first match in
                // layout order wins.
                CharSequence shown = view instanceof EditText ? view.getHint() : view.getText();
                if (shown != null && shown.toString().equals(typed[0])) {
                    if (typed.length == 2) {
                        view.setText(typed[1]);
                    } else {
                        view.performClick();
                    }
                    return;
                }
            }
            // Reached only when no text view matched, and ends the run with the step's text.
            throw new AssertionError("nothing on the screen reads " + step);
        }
    }

    private static void print(String name, Activity screen) {
        StringBuilder out = new StringBuilder("\n== " + name + " ==\n");
        if (screen.isFinishing()) {
            out.append("closed; toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            // A closed screen may have forwarded to another one, as the share screen does for an
            // inactive campaign, so that screen's campaignID extra is printed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                out.append("opened ").append(next.getComponent().getShortClassName())
                        .append(" with campaignID ").append(next.getIntExtra("campaignID", 0)).append('\n');
            }
        } else {
            describe(screen.findViewById(android.R.id.content), out);
        }
        System.out.println(out);
    }

    private static void describe(View view, StringBuilder out) {
        // Skips invisible and gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Order matters here. WebView is a ViewGroup, so it is handled before the generic branch
        // and its children are not walked. EditText and Button both extend TextView, so EditText
        // is tested first.
        if (view instanceof WebView) {
            out.append("html: ").append(Host.html((WebView) view)).append('\n');
        } else if (view instanceof EditText) {
            out.append("field: ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof TextView) {
            String kind = view instanceof android.widget.Button ? "button: " : "text: ";
            out.append(kind).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar) {
            out.append("spinner\n");
        } else if (view instanceof ImageView) {
            out.append("image button\n");
        } else if (isIconRow(view)) {
            int icons = 0;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                icons += ((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            out.append("icon row: ").append(icons).append(" icons\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean isIconRow(View view) {
        if (!(view instanceof LinearLayout) || ((LinearLayout) view).getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
            if (!(((LinearLayout) view).getChildAt(i) instanceof ImageView)) {
                return false;
            }
        }
        // A weight sum of exactly 3 marks the share grid's rows of three. An empty row fails the
        // earlier check, is walked as a plain group and prints nothing.
        return ((LinearLayout) view).getWeightSum() == 3;
    }
}
