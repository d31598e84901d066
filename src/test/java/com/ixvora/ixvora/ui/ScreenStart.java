package com.ixvora.ixvora.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens one of the SDK's screens under Robolectric, its host here, with the intent a host app
 * sends, against the server stand-in, and prints what the screen shows. Not part of the test run;
 * the README gives the command for each screen, e.g.
 * stubs/with-server.sh mvn test -Dtest=ScreenStart#shareScreen -Dcampaign=101
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart {

    private static int campaign(int otherwise) {
        return Integer.getInteger("campaign", otherwise);
    }

    @Test
    public void shareScreen() {
        Host.device("start-device", Host.SHARE_APPS);
        ShareScreen screen = Host.open(ShareScreen.class, Host.shareScreen(campaign(101)));
        Host.settled(screen);
        print("ShareScreen", screen);
    }

    @Test
    public void loginScreen() {
        Host.device("start-device");
        CampaignLogin screen = Host.open(CampaignLogin.class, Host.loginScreen(campaign(101)));
        Host.waitUntil("the login form", () -> screen.isFinishing() || !screen.loadingDialog.isShowing());
        print("CampaignLogin", screen);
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
    }

    private static void print(String name, Activity screen) {
        StringBuilder out = new StringBuilder("\n== " + name + " ==\n");
        if (screen.isFinishing()) {
            out.append("closed; toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
        return ((LinearLayout) view).getWeightSum() == 3;
    }
}
