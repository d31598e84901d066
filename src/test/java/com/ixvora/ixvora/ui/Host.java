/*
 * Sets up the Robolectric device the SDK's screens run on, then drives those screens for the tests
 * and for ScreenStart. device() must run first in each test: it sets the ANDROID_ID, installs the
 * share packages, sets the default SMS package and registers DeviceContacts as the contacts
 * provider. The intent builders and open() start a screen with the extras its code reads.
 * waitUntil() pumps the main looper while the SDK's worker threads run, so their posted results
 * reach the UI. views(), icons() and html() read back what a screen shows.
 */
package com.ixvora.ixvora.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixvora.ixvora.util.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the SDK's host: the device's part (its id, installed apps, default SMS app, contacts), the
 * intents a host app sends, and waiting while the SDK's threads reach the stand-in server.
 */
public final class Host {
    /**
     * These are the package names device() can install. The first one gives the contacts icon.
     * With all ten installed, ShareScreenTest expects eight visible icons, so two of these
     * packages get none.
     */
    public static final String[] SHARE_APPS = {"com.android.providers.contacts", "com.whatsapp",
            "com.google.android.gm", "com.facebook.orca", "com.facebook.katana", "com.twitter.android",
            "com.linkedin.android", "com.android.mms", "com.pinterest", "org.telegram.messenger"};

    private Host() {
    }

    /** The device's contacts. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection as its columns, and each row below has two
            // values. A query must therefore ask for exactly two columns, name first and number
            // second, because MatrixCursor rejects rows of any other length. These two rows are
            // why a sync reports two contacts.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ana", "+15550101"});
            cursor.addRow(new Object[]{"Ben", "+15550102"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device: its ANDROID_ID (one per test, so each test is a new user of the stand-in) and
     * the apps installed on it.
     */
    public static Application device(String androidId, String... packages) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // This is set after the loop and does not depend on the packages argument. The SMS default
        // is always this package, even when it is not installed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        // Registers the provider under the contacts authority, so the SDK's contact queries are
        // answered by DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        return app;
    }

    /**
     * Replaces the encoded brand id in the app's manifest meta-data.
     */
    public static void encodedBrandId(String value) {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the installed package info in place, so later meta-data reads by the SDK see the
        // new value. Passing null stores a null entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.ixvora.sdk.bid_e", value);
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceStore.NAME, 0);
    }

    public static Intent shareScreen(int campaignId) {
        // The share screen reads the campaign id from a Bundle nested under its params extra,
        // whereas inactiveScreen puts the id directly on the intent.
        Bundle params = new Bundle();
        params.putInt("campaignID", campaignId);
        return new Intent(RuntimeEnvironment.getApplication(), ShareScreen.class)
                .putExtra("com.ixvora.sdk.sharescreen.params", params);
    }

    public static Intent loginScreen(int campaignId) {
        Bundle params = new Bundle();
        params.putInt("campaignID", campaignId);
        return new Intent(RuntimeEnvironment.getApplication(), CampaignLogin.class)
                .putExtra("com.ixvora.sdk.campaignlogin.params", params);
    }

    public static Intent inactiveScreen(int campaignId) {
        return new Intent(RuntimeEnvironment.getApplication(), IRInActiveCampaign.class)
                .putExtra("campaignID", campaignId);
    }

    public static <A extends Activity> A open(Class<A> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible. Work the
        // screen hands to other threads may still be running when it returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Runs the main looper until done holds; the SDK's worker threads go on meanwhile.
     */
    public static void waitUntil(String what, BooleanSupplier done) {
        // The deadline is real time from System.currentTimeMillis, because the condition waits on
        // other threads.
        long end = System.currentTimeMillis() + 25000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs everything posted to the main looper so far, such as results handed back by
            // worker threads. The sleep then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever was posted in the pass that made done true. If done holds at
        // once, this idle is all that runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen has shown its content, or closed.
     */
    public static void settled(ShareScreen screen) {
        waitUntil("the share screen", () -> screen.isFinishing() || !screen.loadingDialog.isShowing());
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        // Walks depth-first, root before its children and children in index order, so get(0) is
        // the first match in layout order. Invisible and gone views are included.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The share icons the screen's grid shows, in its order.
     */
    public static List<ImageView> icons(ShareScreen screen) {
        List<ImageView> icons = new ArrayList<>();
        for (ImageView icon : views(screen.referralShareFragment.rootLayout, ImageView.class)) {
            // Drops the INVISIBLE cells that pad the grid's last row, so indexes count only real
            // icons.
            if (icon.getVisibility() == View.VISIBLE) {
                icons.add(icon);
            }
        }
        return icons;
    }

    public static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Sees only content passed to loadDataWithBaseURL, and returns null when the view never
        // got any.
        return data == null ? null : data.data;
    }
}
