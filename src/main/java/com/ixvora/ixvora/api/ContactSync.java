package com.ixvora.ixvora.api;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.ixvora.ixvora.util.AppIdentity;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.PreferenceStore;
import com.ixvora.ixvora.ReferralSdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a contact list to the server in the background, stores this campaign's referral stats,
 * closes the given dialog and shows a toast with the outcome.
 */
public class ContactSync {
    /**
     * bid and bidEncoded are not set by the constructor; onPreExecute fills them on the main
     * thread before doInBackground reads them.
     */
    int bid, userId, campaignId;
    String bidEncoded, contacts;
    AlertDialog dialog;

    public ContactSync(String contacts, int userId, int campaignId, AlertDialog dialog) {
        this.contacts = contacts;
        this.userId = userId;
        this.campaignId = campaignId;
        this.dialog = dialog;
    }

    public void startSync() {
        new ContactUploadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class ContactUploadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject data = null;
            // Like the other requests, none goes out without the encoded brand id.
            if (bidEncoded == null) return null;
            String data_for_post = "";
            try {
                // The body is form-encoded, e.g.
                // "bid=5&bid_e=...&userID=7&campaignID=3&contacts=...". If encoding throws, the
                // dialog is closed but the request below still goes out with whatever body was
                // built so far.
                data_for_post = URLEncoder.encode("bid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(bid), "UTF-8");
                data_for_post += "&" + URLEncoder.encode("bid_e", "UTF-8") + "=" + URLEncoder.encode(bidEncoded, "UTF-8");
                data_for_post += "&" + URLEncoder.encode("userID", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(userId), "UTF-8");
                data_for_post += "&" + URLEncoder.encode("campaignID", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(campaignId), "UTF-8");
                data_for_post += "&" + URLEncoder.encode("contacts", "UTF-8") + "=" + URLEncoder.encode(contacts, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.log(Logger.LogLevel.ERROR, "IR-CA", "Error3 = " + e, 0);
                // The dialog belongs to the UI thread, so this worker thread posts the dismiss to
                // the main looper.
                Handler handler = new Handler(ReferralSdk.getContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            BufferedReader reader = null;
            try {
                URL url = new URL("https://www.ref-r.com/campaign/mobile_app/update_contact_details");
                URLConnection conn = url.openConnection();

                // With doOutput set, an HTTP connection sends POST rather than GET.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data_for_post);
                wr.flush();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                data = new JSONObject(sb.toString());
                // A missing "Authentication" key throws here. data is already set, so it is still
                // returned, and onPostExecute then logs Error2 and shows no toast.
                if (data.getString("Authentication").equals("success")) {
                    if (data.has("referral_stats")) {
                        String referral_stats = data.getString("referral_stats");
                        PreferenceStore store = new PreferenceStore(ReferralSdk.getContext());
                        // Stored stats form one JSON object keyed by campaign id, e.g.
                        // {"3":"..."}. Entries for other campaigns are kept, and this campaign's
                        // entry is replaced.
                        String old_referral_stats = store.getPreferences().getString("referral_stats", null);
                        JSONObject statsJson = new JSONObject();
                        if (old_referral_stats != null) {
                            statsJson = new JSONObject(old_referral_stats);
                        }
                        statsJson.put(String.valueOf(campaignId), referral_stats);
                        store.putString("referral_stats", statsJson.toString());
                    }
                    Logger.log(Logger.LogLevel.INFO, "IR-CA", "Contact-Sync Successful.", 1);
                } else
                    Logger.log(Logger.LogLevel.INFO, "IR-CA", "Something Went Wrong, Contact-Sync Failed.", 1);

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "IR-CA", "Error1 = " + e, 1);
                Handler handler = new Handler(ReferralSdk.getContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                    // A failure while closing the reader also closes the dialog.
                    Handler handler = new Handler(ReferralSdk.getContext().getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            // Null if the encoded brand id is missing, or the connection or the read failed before
            // parsing. Otherwise this is the parsed response, even if storing the stats threw.
            return data;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            super.onPostExecute(data);
            // Runs on the main thread and closes the dialog whatever the result, so it is never
            // left open.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                Toast toast;
                if (data != null) {
                    if (data.getString("Authentication").equals("success")) {
                        toast = Toast.makeText(ReferralSdk.getContext(), "Contact Sync Successful", Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(ReferralSdk.getContext(), "Contact Sync Failed. Please try again", Toast.LENGTH_SHORT);
                    }
                } else {
                    toast = Toast.makeText(ReferralSdk.getContext(), "Contact Sync Failed. Please try again", Toast.LENGTH_SHORT);
                }
                toast.show();
            } catch (JSONException e) {
                Logger.log(Logger.LogLevel.ERROR, "IR-CA", "Error2 = " + e, 1);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the brand ids are ready when the
            // body is built.
            AppIdentity appIdentity = new AppIdentity(ReferralSdk.getContext());
            bid = appIdentity.getBrandId();
            bidEncoded = appIdentity.getEncodedBrandId();
        }
    }
}
