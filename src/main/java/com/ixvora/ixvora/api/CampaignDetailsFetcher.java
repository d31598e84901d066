package com.ixvora.ixvora.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.ixvora.ixvora.util.AppIdentity;
import com.ixvora.ixvora.util.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a campaign's inactive_text on a plain thread and hands it to a callback.
 */
public class CampaignDetailsFetcher {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Each call replaces the shared static context. Fetches whose thread has not yet built
     * AppIdentity will use the newest context.
     */
    public static CampaignDetailsFetcher getInstance(Context context) {
        appContext = context;
        return new CampaignDetailsFetcher();
    }

    /**
     * The callback runs once, on the background thread, not the main thread. It gets null when ids
     * are missing, the request fails, or the text is absent.
     */
    public void fetchInactiveText(final int campaignId, final InactiveTextCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String inactiveText = null;
                try {
                    AppIdentity appIdentity = new AppIdentity(appContext);
                    int bid = appIdentity.getBrandId();
                    String bid_e = appIdentity.getEncodedBrandId();

                    // A zero id or a missing encoded brand id skips the request, and the callback
                    // receives null.
                    if (bid != 0 && bid_e != null && campaignId != 0) {
                        Uri.Builder uriBuilder = new Uri.Builder()
                                .scheme("https")
                                .authority("www.ref-r.com")
                                .path("campaign/mobile_app/campaignDetails")
                                .appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bid_e)
                                .appendQueryParameter("campaignid", String.valueOf(campaignId));
                        URL url = new URL(uriBuilder.build().toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Read timeout is 10 s and connect timeout is 13 s. A timeout throws, is
                        // logged below, and the callback receives null.
                        urlConnection.setReadTimeout(10000 );
                        urlConnection.setConnectTimeout(13000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);
                        InputStream in = urlConnection.getInputStream();
                        Reader reader = new InputStreamReader(in, "UTF-8");
                        StringBuilder stringBuilder = new StringBuilder();
                        char[] buffer = new char[256];
                        int read;
                        while ((read = reader.read(buffer)) != -1) {
                            stringBuilder.append(buffer, 0, read);
                        }
                        JSONObject data = new JSONObject(stringBuilder.toString());
                        // Text is taken only from a successful response whose "data" object is
                        // non-empty and holds "inactive_text".
                        if (data.length()>0 && data.has("Authentication") && data.getString("Authentication").equals("success")) {
                            if(data.has("data")) {
                                JSONObject data_inner = data.getJSONObject("data");
                                if(data_inner.length()>0 && data_inner.has("inactive_text")){
                                    inactiveText = data_inner.getString("inactive_text");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "IR-IACA", "Error1 = " + e, 1);
                }
                callback.onTextReceived(inactiveText);
            }
        }).start();
    }

    public interface InactiveTextCallback {
        void onTextReceived(String inactiveText);
    }
}
