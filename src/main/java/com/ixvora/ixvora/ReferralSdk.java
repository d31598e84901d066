package com.ixvora.ixvora;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.ixvora.ixvora.e.AppHelper;
import com.ixvora.ixvora.util.AppIdentity;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.PreferenceStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The SDK's start. Each screen calls getInstance with itself: for a new context the brand ids and
 * the device id are stored in the preferences (the screens' requests read them there) and the
 * brand's widget configuration is fetched in the background into ir_widget_<bid>.txt, which the
 * screens wait for through the WidgetFileWritten flag.
 */
public class ReferralSdk {
    public static boolean failed, shareScreenClosed;
    /**
     * Cleared by a caller to silence the next invite's success log; InviteTracker sets it again.
     */
    public static boolean showInviteLogs = true;

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static ReferralSdk instance;
    private int campaignId;

    public static synchronized ReferralSdk getInstance(Context context) {
        if (instance == null) {
            instance = new ReferralSdk();
        }
        if (ReferralSdk.context != context) {
            ReferralSdk.context = context;
            instance.start(context);
        }
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The screen that started the SDK last, or null when that was not an Activity.
     */
    public static Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    private void start(final Context context) {
        final PreferenceStore store = new PreferenceStore(context);
        AppIdentity appIdentity = new AppIdentity(context);
        final int bid = appIdentity.getBrandId();
        final String bidEncoded = appIdentity.getEncodedBrandId();
        store.getPreferences().edit().putInt("bid", bid).apply();
        store.putString("bid_e", bidEncoded);
        store.putString("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        // A screen opened now waits for this start's configuration, not an earlier one.
        store.putBoolean("WidgetFileWritten", false);
        if (bid == 0 || bidEncoded == null) {
            Logger.log(Logger.LogLevel.ERROR, "IR-SDK", "Brand ids missing from the app's meta-data.", 1);
            failed = true;
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Uri uri = new Uri.Builder().scheme("https")
                            .authority("www.backend.example")
                            .path("campaign/mobile_app/widget")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bidEncoded)
                            .build();
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    InputStream in = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    StringBuilder body = new StringBuilder();
                    char[] buffer = new char[256];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        body.append(buffer, 0, read);
                    }
                    JSONObject widget = new JSONObject(body.toString());
                    if (widget.optString("Authentication").equals("success")) {
                        failed = false;
                        new AppHelper(context).writeFile(body.toString(), "ir_widget_" + bid + ".txt", "IR-SDK", "WidgetFileWritten", store.getPreferences());
                    } else {
                        failed = true;
                        Logger.log(Logger.LogLevel.ERROR, "IR-SDK", "Invalid Authentication for the widget configuration.", 1);
                    }
                } catch (Exception e) {
                    failed = true;
                    Logger.log(Logger.LogLevel.ERROR, "IR-SDK", "Error1 = " + e, 1);
                }
            }
        }).start();
    }
}
