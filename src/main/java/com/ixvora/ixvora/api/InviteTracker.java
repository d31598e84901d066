package com.ixvora.ixvora.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvora.ixvora.util.AppIdentity;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.PreferenceStore;
import com.ixvora.ixvora.ReferralSdk;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reports one manual invite to updatePoints with a normalised source. On success it stores the
 * returned stats and thank-you message.
 */
public class InviteTracker {
    Context context;
    Bundle params;

    /**
     * params should hold "source", "userID" and "campaignID". A missing int reads as 0, which
     * later blocks the request.
     */
    public InviteTracker(Context context, Bundle params) {
        this.context = context;
        this.params = params;
    }

    public void trackInvite() {
        new InviteTrackTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class InviteTrackTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            AppIdentity appIdentity = new AppIdentity(context);
            String source_name = "", source;
            int bid = appIdentity.getBrandId();
            String bid_e = appIdentity.getEncodedBrandId();

            source = params.getString("source");
            int userId = params.getInt("userID");
            int campaignId = params.getInt("campaignID");

            // A null or empty source logs a warning here, and the guard below then sends nothing.
            if (source != null && !source.isEmpty()) {
                // Sources already in their server form are sent as they are
                if (!source.equals("watsapp") && !source.equals("email") && !source.equals("fbMessage")
                        && !source.equals("fbShare") && !source.equals("tweet") && !source.equals("linkedin")
                        && !source.equals("gShare") && !source.equals("sms") && !source.equals("pinterest")
                        && !source.equals("telegram") && !source.equals("referral_link_invites_app")) {
                    // Aliases match case-insensitively, e.g. "WhatsApp" becomes "watsapp" and "G+"
                    // becomes "gShare". Unknown sources become null, so nothing is sent.
                    // Server-form values skip this switch, which leaves source_name empty in the
                    // success log.
                    switch (source.toLowerCase()) {
                        case "whatsapp":
                        case "watsapp":
                            source_name = "WhatsApp";
                            source = "watsapp";
                            break;
                        case "email":
                        case "gmail":
                            source_name = "Gmail";
                            source = "email";
                            break;
                        case "messenger":
                        case "fbmessage":
                            source_name = "Facebook Messenger";
                            source = "fbMessage";
                            break;
                        case "facebook":
                        case "fbshare":
                            source_name = "Facebook";
                            source = "fbShare";
                            break;
                        case "twitter":
                        case "tweet":
                            source_name = "Twitter";
                            source = "tweet";
                            break;
                        case "linkedin":
                            source_name = "LinkedIn";
                            source = "linkedin";
                            break;
                        case "googleplus":
                        case "google+":
                        case "gshare":
                        case "g+":
                            source_name = "Google+";
                            source = "gShare";
                            break;
                        case "sms":
                            source_name = "SMS";
                            source = "sms";
                            break;
                        case "pinterest":
                            source_name = "Pinterest";
                            source = "pinterest";
                            break;
                        case "telegram":
                            source_name = "Telegram";
                            source = "telegram";
                            break;
                        case "referral_link_invites_app":
                            source_name = "Referral Link";
                            source = "referral_link_invites_app";
                            break;
                        default:
                            source = null;
                            break;
                    }
                }
            } else
                Logger.log(Logger.LogLevel.WARN, "IR-TIA", "Invite source cannot be empty..!", 1);


            // This only warns and does not return; the guard below is what stops the request.
            if (userId == 0 || campaignId == 0) {
                Logger.log(Logger.LogLevel.WARN, "IR-TIA", "To track Manual Invites, User details required.", 1);
            }

            // The request goes out only when every id is non-zero and the source mapped to a
            // server value.
            if (bid != 0 && bid_e != null && userId != 0 && campaignId != 0 && source != null && !source.isEmpty()) {
                try {
                    Uri.Builder uri = new Uri.Builder()
                            .scheme("https")
                            .authority("www.ref-r.com")
                            .path("campaign/mobile_app/updatePoints")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("userID", userId + "")
                            .appendQueryParameter("campaignID", campaignId + "")
                            .appendQueryParameter("source", source);

                    URL url = new URL(uri.build().toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Read timeout is 10 s and connect timeout is 15 s. A failure is logged as
                    // Error2.
                    urlConnection.setReadTimeout(10000 );
                    urlConnection.setConnectTimeout(15000);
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
                    // An empty response logs an authentication error and stores nothing.
                    if (data.length() > 0) {
                        try {
                            String authentication = data.getString("Authentication");
                            // All three keys are required. If any is missing, getString throws
                            // before anything is stored, and the error is logged as Error1.
                            String referral_stats = data.getString("referral_stats");
                            String message = data.getString("message");
                            Logger.log(Logger.LogLevel.DEBUG, "IR-TIA", "Authentication for Invite is " + authentication, 0);
                            if (authentication.equals("success")) {
                                if (message != null) {
                                    // showInviteLogs gates only this success message.
                                    if (ReferralSdk.showInviteLogs)
                                        Logger.log(Logger.LogLevel.INFO, "IR-TIA", "Invite count successfully increased for " + source_name, 1);
                                    PreferenceStore store = new PreferenceStore(context);
                                    String old_referral_stats = store.getPreferences().getString("referral_stats", null);
                                    JSONObject statsJson = new JSONObject();
                                    if (old_referral_stats != null) {
                                        statsJson = new JSONObject(old_referral_stats);
                                    }
                                    // Uses the same layout as ContactSync: one JSON object keyed
                                    // by campaign id, with only this campaign's entry replaced.
                                    statsJson.put(String.valueOf(campaignId), referral_stats);
                                    store.putString("referral_stats", statsJson.toString());
                                    // Only the latest thank-you message is kept.
                                    store.putString("invite_thanks", message);
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "IR-TIA", "Error1 = " + e, 1);
                        }
                    } else
                        Logger.log(Logger.LogLevel.ERROR, "IR-TIA", "Invalid Authentication for Track Invite.", 1);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "IR-TIA", "Error2 = " + e, 1);
                }

            }
            // Runs whether or not a request was sent, so clearing showInviteLogs silences at most
            // the next invite.
            ReferralSdk.showInviteLogs = true;
            return null;
        }
    }
}
