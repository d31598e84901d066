/*
 * Shows a referral-sharing screen for one campaign. A worker thread started in onCreate waits for
 * the cached widget file, picks the campaign and copies its texts into fields. It then gets the
 * user's referral data, either from the cached user file or through a network loader, and finally
 * posts buildUi to the main thread. handleUserData fills placeholders in those texts with the
 * user's codes, name and email, and refreshes the WebView and link row when the data arrived after
 * buildUi. A non-cancelable loading dialog shown in onCreate stays up until buildUi (cached data),
 * handleUserData (loader data) or onDestroy closes it. Errors that stop the screen set
 * ReferralSdk.shareScreenClosed and finish the activity.
 */
package com.ixvora.ixvora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixvora.ixvora.Analytics;
import com.ixvora.ixvora.ReferralSdk;
import com.ixvora.ixvora.listeners.BitmapCallback;
import com.ixvora.ixvora.util.AppIdentity;
import com.ixvora.ixvora.util.ImageLoadTask;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.PreferenceStore;
import com.ixvora.ixvora.e.AppHelper;
import com.ixvora.ixvora.e.JsonFileReader;
import com.ixvora.ixvora.e.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback so the user-data request can run through
 * getSupportLoaderManager. The loader's result is always null; its work reaches the screen only
 * through fields and a main-thread post to handleUserData.
 */
public class ShareScreen extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {


    /**
     * Static, so every instance of this screen shares these values and they outlive it. campaignId
     * starts from the intent bundle and may be replaced by the widget's default campaign; userId
     * is set from the user data.
     */
    static int campaignId, userId, bid;
    /**
     * 0 means the campaign description is a plain HTML string. Any nonzero value means it is an
     * object with head text, description text and banner, and buildUi renders that banner form
     * only for 1.
     */
    private int homeFormType;

    static String encryptedBid;
    /**
     * Campaign texts copied from the widget file on the worker thread. handleUserData rewrites
     * inviteMail, inviteMailSubject, shareText and whatsappText in place, so once it has run their
     * placeholders are gone.
     */
    private String shareText, tncText, howItWorksText, referralStats, inviteMail, whatsappText, referralLink, uniqueCode, description, shareCustomJson;
    private String inviteMailSubject = null;
    /**
     * Stays "1" unless the campaign's share_custom object gives referralStatistics; any value
     * other than "1" keeps the statistics label off the screen.
     */
    private String showStats = "1";

    private TextView statsLabel, termsLabel, howItWorksLabel;
    TextView linkText;

    /**
     * True while the user data still has to come from the loader. If it is false when buildUi
     * finishes, buildUi dismisses the loading dialog itself.
     */
    private boolean loading = true;
    /**
     * Read from the UserFileWritten preference on the worker thread. True means the user data came
     * from the cached file before buildUi ran, so handleUserData skips the WebView refresh and the
     * dialog dismissal.
     */
    boolean userFileWritten;

    JSONArray campaigns, shareButtons;
    private JSONObject userStats, campaign, shareCustom;
    JSONObject homeDescription;
    Context context;

    Bundle params;
    Typeface typeface;

    /**
     * Share button ids from the campaign's shareBtns array, kept as strings. buildUi fills it and
     * passes it to ReferralShareFragment; the id "9" also switches on the link row.
     */
    ArrayList<String> enabledShareButtons = new ArrayList<>();

    /**
     * rootLayout is created in onCreate and receives every view buildUi makes; loadingLayout is
     * the body of the loading dialog.
     */
    LinearLayout loadingLayout,  rootLayout = null;

    AlertDialog.Builder dialogBuilder;
    /**
     * Shown in onCreate and not cancelable, so the user cannot close it while data loads. buildUi,
     * the runnable posted by handleUserData or onDestroy dismiss it.
     */
    AlertDialog loadingDialog = null;

    /**
     * Holds the description page. handleUserData creates one if buildUi has not yet done so, then
     * reloads it with the substituted text.
     */
    WebView webView = null;
    /**
     * htmlContent is the page buildUi assembles for home form type 1. handleUserData patches it by
     * plain string replacement, so its markup must match what buildUi wrote character for
     * character.
     */
    String homeBannerImage, homeHeadText, homeDescText, htmlContent, subscriptionId;

    AppHelper appHelper;
    PreferenceStore preferenceStore;
    ResourceHelper resourceHelper;
    ReferralShareFragment referralShareFragment;
    /**
     * Kept so onDestroy can unregister it from the clipboard service.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Runs on the main thread after the worker thread has filled the campaign fields, so
     * shareButtons, the texts and homeFormType must already be set. It builds the whole view tree
     * into rootLayout, sets it as content and, on the cached-data path, closes the loading dialog.
     */
    @SuppressLint("SetTextI18n")
    private void buildUi()
    {
        boolean showActionbar;

        try
        {
            // The campaign's actionbar_enabled flag decides when present. With no campaign, or
            // when the key is missing, the ir_showActionbarOnScreen resource decides, defaulting
            // to 1, which shows the bar.
            if(campaign != null)
            {
                showActionbar = (campaign.getInt("actionbar_enabled") == 1);
            }
            else
            {
                showActionbar = resourceHelper.getIntegerResource("ir_showActionbarOnScreen", 1) == 1;
            }
        }
        catch(JSONException ex)
        {
            showActionbar = resourceHelper.getIntegerResource("ir_showActionbarOnScreen", 1) == 1;
        }

        if(showActionbar)
        {
            rootLayout.addView(new ActionBarBuilder(this).createActionBar());
        }

        // 8 dp converted to pixels; the margins below are multiples of this value.
        int space = resourceHelper.dpToPx(8);

        // A non-string entry is logged and skipped, so the remaining ids still apply.
        for(int i = 0; i<shareButtons.length(); i++)
        {
            try
            {
                enabledShareButtons.add(shareButtons.getString(i));
            }
            catch(JSONException e)
            {
                Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error5 = " + e, 0);
            }
        }

        ScrollView scrollView = new ScrollView(this);
        // Fill viewport lets the content stretch to the full height when it is shorter than the
        // screen.
        scrollView.setFillViewport(true);

        scrollView.setBackgroundColor(Color.TRANSPARENT);

        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(scrollView);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(contentLayout);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        if(homeFormType == 1) // Home Description form is simple {head text, desc text, banner image}
        {
            // Starts the page with an external stylesheet link and a transparent body so the
            // WebView's transparent background shows through. The centred div is closed after the
            // optional banner, head and description parts.
            htmlContent = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">"
                +"<style>body{background: transparent;}</style>"
                +"<div class=\"text-center\">";

            boolean noDrawableBanner = true;

            if(homeBannerImage != null && !homeBannerImage.isEmpty())// Simple Banner Img is not empty
            {
                // The suffix decides between URL and drawable name. For example "banner.png" is
                // embedded as an img src exactly as given, while "banner" is looked up as a
                // drawable resource.
                if(homeBannerImage.endsWith(".jpg") || homeBannerImage.endsWith(".png") || homeBannerImage.endsWith("jpeg") || homeBannerImage.endsWith("gif"))// Banner Image is Url
                {
                    htmlContent += "\n<img src=\""+homeBannerImage+"\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                }
                else // Banner Image is not Url
                {
                    // An unknown drawable name adds no image and leaves noDrawableBanner true.
                    if(resourceHelper.getDrawableId(homeBannerImage) != 0) // Simple Banner Img Available in Res/Drawable folder
                    {
                        noDrawableBanner = false;
                        htmlContent += "\n<img src= \"file:///android_res/drawable/"+homeBannerImage+"\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                    }
                }
            }

            // Null or empty head and description texts leave out their elements entirely.
            // handleUserData later searches htmlContent for these exact strings to swap in
            // substituted versions.
            if(homeHeadText != null && !homeHeadText.isEmpty())
            {
                htmlContent += "\n<h3><br />"+ homeHeadText + "</h3>";
            }

            if(homeDescText != null && !homeDescText.isEmpty())
            {
                htmlContent += "\n<p class=\"lead\">"+ homeDescText + "</p>";
            }

            htmlContent += "\n</div>";

            if(noDrawableBanner)
            {

                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
            }
            else
            {
                 webView.loadDataWithBaseURL("file:///android_res/drawable/", htmlContent, "text/html", "utf-8", null);
            }
        }
        else
        {
            // Every form type other than 1 uses the description string as the whole page.
            webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
        }

        // To set webview height according to it's content
        ViewTreeObserver vto = webView.getViewTreeObserver();
        // Waits until the WebView has a nonzero measured height before installing
        // CustomWebViewClient, then removes itself so the client is installed only once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(webView.getMeasuredHeight()!= 0) {
                    webView.setWebViewClient(new CustomWebViewClient());
                    webView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return false;
            }
        });
        contentLayout.addView(webView);

        // Applied again here, ahead of the label strings read below.
        resourceHelper.applyCustomLocale();

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Horizontal margins are space * 2 * 2, that is 32 dp on each side. The top and bottom
        // margins of 90 and 20 are raw pixels, not dp.
        linearLayoutParams.setMargins(space * 2 * 2, 90, space * 2 * 2, 20);
        linearLayout.setLayoutParams(linearLayoutParams);
        // A "dotted" drawable, when present, frames the link row. Otherwise a 1 dp grey stroke is
        // drawn, dashed 3 dp on and 2 dp off.
        int dotted = resourceHelper.getDrawableId("dotted");
        if(dotted != 0)
        {
            linearLayout.setBackgroundResource(dotted);
        }
        else
        {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setStroke(resourceHelper.dpToPx(1), Color.parseColor("#aaaaaa"), resourceHelper.dpToPx(3), resourceHelper.dpToPx(2));
            linearLayout.setBackground(gradientDrawable);
        }

        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        // 1.405 is the sum of the child weights: 1.100 for the link text, 0.005 for the divider
        // and 0.300 for the share icon. The text therefore takes about 78% of the width (1.100 /
        // 1.405).
        linearLayout.setWeightSum(1.405f);
        linearLayout.setPadding(0, -7, 0, -7);

        // Selectable so the user can copy the link; the clipboard listener added after buildUi
        // notices when the copied text equals referralLink.
        linkText.setTextIsSelectable(true);


        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.100f);
        linkText.setLayoutParams(textViewParams);
        linkText.setTextColor(Color.DKGRAY);
        // Shows the link known at this moment; the runnable posted by handleUserData sets it again
        // once the loader delivers data.
        linkText.setText(referralLink);
        linkText.setGravity(Gravity.CENTER_HORIZONTAL);
        linkText.setPadding(10, 5, 10, 5);
        linkText.setTypeface(typeface);
        linearLayout.addView(linkText);

        View divider = new View(this);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.005f);
        divider.setLayoutParams(viewParams);
        divider.setBackgroundColor(Color.BLACK);
        linearLayout.addView(divider);

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.300f);
        imageView.setLayoutParams(imageViewParams);
        int share = resourceHelper.getDrawableId("share");
        if(share != 0)
        {
            imageView.setImageResource(share);
        }
        else
        {
            Logger.log(Logger.LogLevel.WARN, "IR-SS", "Image Unavailable >> No 'share.png' image is available in res/drawable folder.", 1);
        }
        // Sends the link followed by a space and shareText through the system chooser. The fields
        // are read at click time, so text substituted after buildUi is used. Example: link L and
        // shareText "Join now" give "L Join now".
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = referralLink + " " + shareText;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, inviteMailSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
        linearLayout.addView(imageView);

        // The row is built in every case but only added when the campaign's button list contains
        // "9".
        if (enabledShareButtons.contains("9")) contentLayout.addView(linearLayout);

        Bundle args = new Bundle();

        // Bundle values are the strings current at this moment. User data that arrives later
        // through the loader reaches the fragment from handleUserData.
        args.putString("bid_e", encryptedBid);
        args.putInt("bid", bid);
        args.putInt("userID", userId);
        args.putInt("campaignID", campaignId);
        args.putString("referral_link", referralLink);
        args.putString("popup_shareText", shareText);
        args.putString("inviteMail", inviteMail);
        args.putString("whatsp_txt", whatsappText);
        args.putString("shareSubject", inviteMailSubject);

        // The fragment builds its share view from the enabled ids. buildShareView can return null,
        // in which case nothing is added.
        referralShareFragment = new ReferralShareFragment(this, enabledShareButtons, args);
        View shareView = referralShareFragment.buildShareView();

        if(shareView != null) contentLayout.addView(shareView);

        statsLabel = new TextView(this);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statsParams.setMargins(space * 2, space * 2, space * 2, space * 2);
        statsLabel.setLayoutParams(statsParams);
        statsLabel.setText(resourceHelper.getStringResource("ir_stats", "My Referral Statistics"));
        statsLabel.setTextColor(Color.GRAY);
        statsLabel.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        statsLabel.setTypeface(typeface);
        // Only the exact string "1" adds the label. The worker thread still attaches a click
        // listener afterwards, even when the label is not shown.
        if(showStats.equals("1")) contentLayout.addView(statsLabel);

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.HORIZONTAL);
        labels.setGravity(Gravity.CENTER_HORIZONTAL);
        labels.setWeightSum(2.0f);
        contentLayout.addView(labels);

        // Each label exists only when its text is non-empty. The worker thread tests the same
        // condition before attaching listeners, because termsLabel and howItWorksLabel stay null
        // otherwise.
        if(!TextUtils.isEmpty(tncText))
        {
            termsLabel = new TextView(this);
            LinearLayout.LayoutParams termsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            termsParams.setMargins(space, space, space, space);
            termsLabel.setLayoutParams(termsParams);
            termsLabel.setText(resourceHelper.getStringResource("ir_tnc", "Terms And Conditions"));
            termsLabel.setTextColor(Color.GRAY);
            termsLabel.setTypeface(typeface);
            labels.addView(termsLabel);
        }

        // The separator appears only when both labels are shown.
        if(!TextUtils.isEmpty(tncText) && !TextUtils.isEmpty(howItWorksText))
        {
            TextView pipe = new TextView(this);
            LinearLayout.LayoutParams pipeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pipeParams.setMargins(space, space, space, space);
            pipe.setLayoutParams(pipeParams);
            pipe.setText("|");
            pipe.setTextColor(Color.GRAY);
            pipe.setTypeface(typeface);
            labels.addView(pipe);
        }

        if(!TextUtils.isEmpty(howItWorksText))
        {
            howItWorksLabel = new TextView(this);
            LinearLayout.LayoutParams howItWorksParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            howItWorksParams.setMargins(space, space, space, space);
            howItWorksLabel.setLayoutParams(howItWorksParams);
            howItWorksLabel.setText(resourceHelper.getStringResource("ir_how_it_works", "How It Works"));
            howItWorksLabel.setTextColor(Color.GRAY);
            howItWorksLabel.setTypeface(typeface);
            labels.addView(howItWorksLabel);
        }

        setContentView(rootLayout);

        // With cached user data, loading is false and nothing else closes the dialog, so it is
        // dismissed here. On the loader path the runnable posted by handleUserData dismisses it.
        if(!loading) loadingDialog.dismiss();
    }

    /**
     * Once the page finishes loading, switching the height to WRAP_CONTENT lets the WebView grow
     * or shrink to its content inside the scroll view.
     */
    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {

            webView.getLayoutParams().height=LinearLayout.LayoutParams.WRAP_CONTENT;
            webView.requestLayout();
        }
    }



    /**
     * Builds a single-use loader that does the user-data request in loadInBackground. It returns
     * null in every case and hands the parsed data to handleUserData through a main-thread post.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<JSONObject>(this)
        {

            @Override
            protected void onStartLoading() {
                // Nothing is cached in the loader, so every start forces a fresh load.
                forceLoad();
            }

            @Override
            public JSONObject loadInBackground() {
                // Identity values and user details come from preferences, with 0, null or empty
                // text when absent. The email, name and mobile saved after an earlier successful
                // call are sent back here.
                int bid = preferenceStore.getPreferences().getInt("bid", 0);
                String bidE = preferenceStore.getPreferences().getString("bid_e", null);
                String android_id = preferenceStore.getPreferences().getString("android_id", null);
                String userEmail = preferenceStore.getPreferences().getString("email", "");
                String userName = preferenceStore.getPreferences().getString("fname", "");
                String userMobile = preferenceStore.getPreferences().getString("mobile", "");
                String extraParams = preferenceStore.getPreferences().getString("customValues","");

                try
                {
                    // A GET request carrying every identity field as a query parameter;
                    // appendQueryParameter encodes each value.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.backend.example")
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", "" + bid)
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("email", userEmail)
                            .appendQueryParameter("mobile", userMobile)
                            .appendQueryParameter("fname", userName)
                            .appendQueryParameter("customValue",extraParams)
                            .appendQueryParameter("subscriptionID", subscriptionId);


                    // campaignID is sent only when it is known (nonzero), and android_id only when
                    // one is stored.
                    if(campaignId != 0) builder.appendQueryParameter("campaignID", "" + campaignId);

                    if(android_id != null) builder.appendQueryParameter("android_id", android_id);

                    URL url = new URL(builder.build().toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // 15 s to connect and 10 s between reads. A timeout throws an IOException,
                    // which logs and closes the screen.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    InputStream is = conn.getInputStream();
                    Reader reader = new InputStreamReader(is, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    // Reads the body in 256-character chunks until read returns -1 at the end of
                    // the stream.
                    char [] buffer = new char[256];
                    int charsRead;
                    while((charsRead = reader.read(buffer))!=-1) {
                        sb.append(buffer, 0, charsRead);
                    }

                    final JSONObject userData = new JSONObject(sb.toString());

                    String authentication = userData.getString("Authentication");
                    int userID = userData.getInt("userID");

                    // The user-data API must answer Authentication = "success" with a nonzero
                    // userID. Otherwise the screen closes and shareScreenClosed tells the SDK it
                    // is gone. A missing key throws, and the generic catch closes the screen too.
                    if(!authentication.equals("success") || userID == 0)
                    {
                        Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Improper response from User-Data API.", 0);
                        ReferralSdk.shareScreenClosed = true;
                        finish();
                        return null;
                    }

                    // The returned user details overwrite the stored ones, so the next request
                    // sends the server's values.
                    preferenceStore.putString("email", userData.getString("email"));
                    preferenceStore.putString("fname", userData.getString("fname"));
                    preferenceStore.putString("mobile", userData.getString("mobile"));

                    // Cached under ir_user_<bid>.txt, for example ir_user_57.txt for bid 57, the
                    // name onCreate's worker thread reads. The UserFileWritten key passed along is
                    // the preference that thread checks to choose the cache.
                    String userFileName = "ir_user_" + bid + ".txt";
                    appHelper.writeFile(String.valueOf(userData), userFileName, "IR-SS", "UserFileWritten", preferenceStore.getPreferences());

                    // Set before the post, so if buildUi runs after this point it dismisses the
                    // dialog as well.
                    loading = false;

                    // The rest of the work touches views, so it runs on the main looper.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleUserData(userData);
                        }
                    });
                }
                catch(IOException ex)
                {
                    Logger.log(Logger.LogLevel.WARN, "IR-SS", "Error6 = " + ex, 1);
                    ReferralSdk.shareScreenClosed = true;
                    finish();
                }
                catch (Exception e)
                {
                    Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error7 = " + e, 1);
                    ReferralSdk.shareScreenClosed = true;
                    finish();
                }
                return null;
            }
        };
    }

    /**
     * No loader data is held, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // The loader is one-shot. Destroying it lets a later initLoader with id 0 start a new
        // request instead of reusing this one.
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    // Replacing strings inside description
    public void handleUserData(JSONObject userData)
    {
        // buildUi may already have put these texts, unsubstituted, into htmlContent.
        final String headTextBefore = homeHeadText, descTextBefore = homeDescText;
        // userID, email, fname and referral_code are required; a missing key jumps to the catch
        // that closes the screen. A JSON null comes back from getString as the text "null", which
        // the checks below treat as absent.
        try{
            userId = userData.getInt("userID");

            String email = userData.getString("email");
            String name = userData.getString("fname");
            String referrerCode = userData.getString("referral_code");

            try {
                // Per-campaign values sit under userStats2, keyed by the campaign id as a string;
                // campaignId 42 reads userStats2["42"].
                referralLink = userData.getJSONObject("userStats2").getJSONObject("" + campaignId).getString("referral_link");
                uniqueCode = userData.getJSONObject("userStats2").getJSONObject("" + campaignId).getString("unique_code");
                referralStats = userData.getJSONObject("userStats2").getJSONObject("" + campaignId).getString("referral_stats");

            } catch (Exception ex) {
                Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Parameter missing in response from User Data.", 1);
                resourceHelper.showErrorToast(true);
                ReferralSdk.shareScreenClosed = true;
                finish();
            }

            // Dynamically replacing all the codes in Invite Email Text, Description and Share Text as per the generated codes.
            // If any of these codes are not available - then, strings are replaced with an empty string ("")
            if(uniqueCode != null && !uniqueCode.equals("null"))
            {
                // Five placeholders are handled the same way, each in all four share texts plus
                // either description (form type other than 1) or the two home texts (form type 1).
                // Example: shareText "Code {referrer code}" becomes "Code AB12" for referral_code
                // AB12, and "Code " when the value is absent.
                inviteMail = inviteMail.replace("{unique code}", uniqueCode);
                inviteMailSubject = inviteMailSubject.replace("{unique code}", uniqueCode);
                shareText = shareText.replace("{unique code}", uniqueCode);
                whatsappText = whatsappText.replace("{unique code}", uniqueCode);
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{unique code}", uniqueCode);
                }
                else
                {
                    // The home texts exist only when the campaign supplied a description object,
                    // which the worker thread reads for any nonzero form type.
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{unique code}", uniqueCode);
                        homeDescText = homeDescText.replace("{unique code}", uniqueCode);
                    }
                }
            }
            else
            {
                inviteMail = inviteMail.replace("{unique code}", "");
                inviteMailSubject = inviteMailSubject.replace("{unique code}", "");
                shareText = shareText.replace("{unique code}", "");
                whatsappText = whatsappText.replace("{unique code}", "");
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{unique code}", "");
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{unique code}", "");
                        homeDescText = homeDescText.replace("{unique code}", "");
                    }
                }
            }

            // Each block works on text already changed by the earlier blocks, so a placeholder
            // that appears inside an inserted value is replaced as well.
            if(referralLink != null && !referralLink.equals("null"))
            {
                inviteMail = inviteMail.replace("{referral link}", referralLink);
                inviteMailSubject = inviteMailSubject.replace("{referral link}", referralLink);
                shareText = shareText.replace("{referral link}", referralLink);
                whatsappText = whatsappText.replace("{referral link}", referralLink);
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{referral link}", referralLink);
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referral link}", referralLink);
                        homeDescText = homeDescText.replace("{referral link}", referralLink);
                    }
                }
            }
            else
            {
                inviteMail = inviteMail.replace("{referral link}", "");
                inviteMailSubject = inviteMailSubject.replace("{referral link}", "");
                shareText = shareText.replace("{referral link}", "");
                whatsappText = whatsappText.replace("{referral link}", "");
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{referral link}", "");
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referral link}", "");
                        homeDescText = homeDescText.replace("{referral link}", "");
                    }
                }
            }

            // referral_code comes from the top level of the response, not from the per-campaign
            // stats.
            if(referrerCode != null && !referrerCode.equals("null"))
            {
                inviteMail = inviteMail.replace("{referrer code}", referrerCode);
                inviteMailSubject = inviteMailSubject.replace("{referrer code}", referrerCode);
                shareText = shareText.replace("{referrer code}", referrerCode);
                whatsappText = whatsappText.replace("{referrer code}", referrerCode);
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{referrer code}", referrerCode);
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referrer code}", referrerCode);
                        homeDescText = homeDescText.replace("{referrer code}", referrerCode);
                    }
                }
            }
            else
            {
                inviteMail = inviteMail.replace("{referrer code}", "");
                inviteMailSubject = inviteMailSubject.replace("{referrer code}", "");
                shareText = shareText.replace("{referrer code}", "");
                whatsappText = whatsappText.replace("{referrer code}", "");
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{referrer code}", "");
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referrer code}", "");
                        homeDescText = homeDescText.replace("{referrer code}", "");
                    }
                }
            }

            // On the loader path, fname and email are the values the API returned, the same ones
            // the loader just stored in preferences.
            if(name != null && !name.equals("null"))
            {
                inviteMail = inviteMail.replace("{customer name}", name);
                inviteMailSubject = inviteMailSubject.replace("{customer name}", name);
                shareText = shareText.replace("{customer name}", name);
                whatsappText = whatsappText.replace("{customer name}", name);
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{customer name}", name);
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer name}", name);
                        homeDescText = homeDescText.replace("{customer name}", name);
                    }
                }
            }
            else
            {
                inviteMail = inviteMail.replace("{customer name}", "");
                inviteMailSubject = inviteMailSubject.replace("{customer name}", "");
                shareText = shareText.replace("{customer name}", "");
                whatsappText = whatsappText.replace("{customer name}", "");
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{customer name}", "");
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer name}", "");
                        homeDescText = homeDescText.replace("{customer name}", "");
                    }
                }
            }

            if(email != null && !email.equals("null"))
            {
                inviteMail = inviteMail.replace("{customer email}", email);
                inviteMailSubject = inviteMailSubject.replace("{customer email}", email);
                shareText = shareText.replace("{customer email}", email);
                whatsappText = whatsappText.replace("{customer email}", email);
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{customer email}", email);
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer email}", email);
                        homeDescText = homeDescText.replace("{customer email}", email);
                    }
                }
            }
            else
            {
                inviteMail = inviteMail.replace("{customer email}", "");
                inviteMailSubject = inviteMailSubject.replace("{customer email}", "");
                shareText = shareText.replace("{customer email}", "");
                whatsappText = whatsappText.replace("{customer email}", "");
                if(homeFormType != 1)
                {
                    if(description != null) description = description.replace("{customer email}", "");
                }
                else
                {
                    if(homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer email}", "");
                        homeDescText = homeDescText.replace("{customer email}", "");
                    }
                }
            }
        }
        catch(JSONException e)
        {
            // A missing required key logs, tells the SDK the screen is closing and finishes the
            // activity.
            Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error8 = " + e, 1);
            ReferralSdk.shareScreenClosed = true;
            finish();
        }
        // Only the loader path needs this refresh. With the cached file, handleUserData runs on
        // the worker thread before buildUi is posted, so buildUi already reads the substituted
        // texts and dismisses the dialog itself.
        if(!userFileWritten)
        {
            // On the loader path buildUi has usually created the WebView already; otherwise a new
            // one stands in so the calls below have a view to work on.
            if(webView == null) webView = new WebView(this);

            webView.post(new Runnable() {
                @Override
                public void run()
                {
                    if(homeFormType == 1)
                    {
                        // Replaces the head and description markup buildUi wrote with the
                        // substituted versions, finding them by the texts saved before
                        // substitution. Example: "<h3><br />Code {referrer code}</h3>" becomes
                        // "<h3><br />Code AB12</h3>". Parts that buildUi left out for empty text
                        // are not found and stay absent.
                        htmlContent = htmlContent.replace("<h3><br />" + headTextBefore + "</h3>", "<h3><br />" + homeHeadText + "</h3>")
                                .replace("<p class=\"lead\">" + descTextBefore + "</p>", "<p class=\"lead\">" + homeDescText + "</p>");
                        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                    }
                    else
                    {
                        webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
                    }

                    webView.reload();

                    ViewTreeObserver vto = webView.getViewTreeObserver();
                    // The same wait for a measured height as in buildUi, with a client that also
                    // invalidates the WebView after resizing it.
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if(webView.getMeasuredHeight()!= 0) {
                                webView.setWebViewClient(new WebViewClient()
                                {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {

                                        webView.getLayoutParams().height=LinearLayout.LayoutParams.WRAP_CONTENT;
                                        webView.requestLayout();

                                        webView.invalidate();
                                    }
                                });
                                webView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });

                    webView.invalidate();
                }
            });

            // Updates the share fragment and the link row with the new data, then closes the
            // loading dialog.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(referralShareFragment != null) referralShareFragment.applyUserData(userData);
                    linkText.setText(referralLink);
                    linkText.invalidate();
                    rootLayout.invalidate();

                    if(homeFormType == 1)
                    {
                        if(webView != null && htmlContent != null)
                        {
                            webView.invalidate();
                        }
                    }
                    else
                    {
                        if(webView != null && description != null)
                        {
                            webView.invalidate();
                        }
                    }

                    // The dismissal for the loader path; buildUi dismisses only when loading was
                    // already false.
                    loadingDialog.dismiss();
                }
            });
        }
    }


    /**
     * Tells the SDK the screen is gone before closing it.
     */
    @Override
    public void onBackPressed() {
        ReferralSdk.shareScreenClosed = true;
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up the root view, background and loading dialog on the main thread, then starts the
     * worker thread that does all data work; that thread ends by posting buildUi.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        context = this;

        appHelper = new AppHelper(context);
        resourceHelper = new ResourceHelper(context);

        // Screen background image picked up from the string mapping
        int id = resourceHelper.getStringId("ir_screenBackgroundImg");
        if(id != 0)
        {
            String bgImg = getString(id);
            int bgImgId = resourceHelper.getDrawableId(bgImg);

            // A value ending in an image suffix is downloaded by ImageLoadTask and becomes the
            // background when the bitmap arrives. Otherwise a drawable name, an rgba(...) colour
            // and a hex colour are tried in that order, with the configured colour, white by
            // default, as the last fallback.
            if(bgImg.endsWith(".jpg") || bgImg.endsWith(".png") || bgImg.endsWith(".jpeg") || bgImg.endsWith(".gif"))
            {
                ImageLoadTask task = new ImageLoadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        rootLayout.setBackgroundDrawable(bitmapDrawable);
                    }
                });
                task.execute(bgImg);

            }
            else if(bgImgId != 0)
            {
                Drawable drawable = getResources().getDrawable(bgImgId);
                rootLayout.setBackgroundDrawable(drawable);
            }
            else
            {
                if(bgImg.startsWith("rgba("))
                {
                    int[] rgb = resourceHelper.parseRgbaColor(bgImg);
                    ColorDrawable cd = new ColorDrawable(Color.argb(rgb[0], rgb[1], rgb[2], rgb[3]));
                    rootLayout.setBackground(cd);
                }
                else if(bgImg.startsWith("#")) // check for correct color format
                {
                    // Only the seven-character #RRGGBB form is accepted. For example "#FFFF0000"
                    // has nine characters, so it logs a warning and falls back to the configured
                    // colour.
                    if(bgImg.length() == 7)
                    {
                        ColorDrawable cd = new ColorDrawable(Color.parseColor(bgImg));
                        rootLayout.setBackgroundDrawable(cd);
                    }
                    else
                    {
                        Logger.log(Logger.LogLevel.WARN, "IR-SS", "**Color Code Warning** Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                        rootLayout.setBackgroundColor(resourceHelper.getColorResource("ir_share_screen_background_color", "#ffffff"));
                    }
                }
                else
                {
                    rootLayout.setBackgroundColor(resourceHelper.getColorResource("ir_share_screen_background_color", "#ffffff"));
                }
            }
        }
        else
        {
            // Default background color is white
            rootLayout.setBackgroundColor(resourceHelper.getColorResource("ir_share_screen_background_color", "#ffffff"));
        }

        // Set now so the background shows behind the loading dialog; buildUi sets the same layout
        // again once it is filled.
        setContentView(rootLayout);

        // Created here rather than in buildUi, so the view exists for both buildUi and the
        // runnable posted by handleUserData.
        linkText = new TextView(this);

        ProgressBar dlgProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        dlgProgress.setIndeterminate(true);

        // The custom typeface is fetched once and reused by every text view built later.
        typeface = resourceHelper.getCustomTypeface();
        resourceHelper.applyCustomLocale();

        loadingLayout = new LinearLayout(this);

        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingLayout.setLayoutParams(loadingParams);
        loadingLayout.setBackgroundColor(Color.WHITE);
        loadingLayout.setGravity(Gravity.CENTER);

        loadingLayout.setPadding(0, 30, 0, 30);
        loadingLayout.addView(dlgProgress);

        TextView loadingText = new TextView(this);
        loadingText.setText(resourceHelper.getStringResource("ir_loading_message", "Please wait. Page is loading..."));
        loadingText.setTextColor(Color.GRAY);
        loadingText.setTypeface(null, Typeface.BOLD);
        loadingText.setBackgroundColor(Color.WHITE);
        loadingText.setPadding(30, 0, 0, 0);
        loadingText.setTextSize(14);
        loadingText.setGravity(Gravity.CENTER_VERTICAL);

        loadingText.setTypeface(typeface);
        loadingLayout.addView(loadingText);

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(loadingLayout).setCancelable(false);

        loadingDialog = dialogBuilder.create();
        loadingDialog.show();

        ReferralSdk.getInstance(this);

        // The launching code must supply this bundle. A campaignID of 0 or no campaignID means the
        // widget's default campaign is used.
        params = getIntent().getBundleExtra("com.ixvora.sdk.sharescreen.params");
        campaignId = params.getInt("campaignID");

        preferenceStore = new PreferenceStore(this);
        subscriptionId = preferenceStore.getPreferences().getString("subscriptionID", "");
        AppIdentity appIdentity = new AppIdentity(this);
        // bid names the cached files, ir_widget_<bid>.txt and ir_user_<bid>.txt.
        bid = appIdentity.getBrandId();
        encryptedBid = appIdentity.getEncodedBrandId();

        // All file reading and JSON parsing happen on this thread. The fields it sets are read
        // later by buildUi, which is posted to the main thread only after they are filled.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // For i from 0 to 9 it reads the widget file if WidgetFileWritten is set, and
                // otherwise sleeps 1 s and tries again. At i = 10 it goes on with no widget data,
                // which ends in the error toast and close, so the screen waits about 10 s at most
                // for the file.
                for(int i = 0; ; i++)
                {
                    JSONObject widgetData = null;

                    try
                    {
                        if(i<10)
                        {
                            if(preferenceStore.getPreferences().getBoolean("WidgetFileWritten", false))
                            {
                                JsonFileReader jsonFileReader = new JsonFileReader(context);
                                widgetData = jsonFileReader.readJson("ir_widget_" + bid + ".txt");
                            }
                            else
                            {
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch(InterruptedException ex)
                                {
                                    // an interrupted wait simply counts as one more check
                                }
                                continue; // repeat the loop until the check limit is exceeded
                            }
                        }

                        boolean invalidCampaign = false;
                        boolean sdkKeyMatched = false;

                        if(widgetData != null){
                            try {
                                campaigns = widgetData.getJSONArray("campaigns");
                            } catch (JSONException e) {
                                resourceHelper.showErrorToast(true);
                                ReferralSdk.shareScreenClosed = true;
                                finish();
                                Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error1 = " + e, 1);
                            }

                            // Any widget file counts as matching data; invalidCampaign is set next
                            // and cleared only when campaignId is found in campaigns.
                            sdkKeyMatched = true;

                            // With no campaign in the intent, the widget's default_campaign is
                            // used. If both are missing, campaignId stays 0, nothing matches and
                            // the inactive-campaign screen opens.
                            if(campaignId == 0 && widgetData.has("default_campaign"))
                            {
                                campaignId = widgetData.getInt("default_campaign");
                            }

                            invalidCampaign = true;

                            if(campaigns != null && campaigns.length() > 0 && campaignId != 0)
                            {
                                // A linear search by campaignID; the first match is used and is
                                // also registered with the SDK.
                                for (int q = 0; q < campaigns.length(); q++)
                                {
                                    JSONObject tempCampaign = campaigns.getJSONObject(q);

                                    if(campaignId == tempCampaign.getInt("campaignID"))
                                    {
                                        campaign = tempCampaign;
                                        ReferralSdk.getInstance(context).setCampaignId(campaignId);
                                        invalidCampaign = false;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            Logger.log(Logger.LogLevel.WARN, "IR-SS","Some problem occurred. Widget file not written.", 0);
                        }

                        // A campaign id with no match hands over to IRInActiveCampaign and ends
                        // this screen.
                        if(invalidCampaign)
                        {
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(ShareScreen.this, IRInActiveCampaign.class);
                                    i.putExtra("campaignID", campaignId);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            return;
                        }

                        // Reached when there is no widget data, which happens once the ten checks
                        // run out.
                        if(campaign == null)
                        {
                            if(!sdkKeyMatched)
                            {
                                Logger.log(Logger.LogLevel.WARN, "IR-SS","No data found to load as CampaignID not matched or not found.", 1);
                            }

                            resourceHelper.showErrorToast(true);
                            ReferralSdk.shareScreenClosed = true;
                            finish();
                            return;
                        }

                        // Every key below is required; a missing one throws to the catch that
                        // shows the error toast and closes the screen. inviteMail is turned from
                        // HTML into plain text.
                        shareText = campaign.getString("shareText");
                        whatsappText = campaign.getString("whatsapp");
                        tncText = campaign.getString("tnc");
                        howItWorksText = campaign.getString("howItWorks");
                        inviteMail = String.valueOf(Html.fromHtml(campaign.getString("inviteMail")));
                        inviteMailSubject = campaign.getString("inviteMailSubj");
                        shareButtons = campaign.getJSONArray("shareBtns");
                        homeFormType = campaign.getInt("home_form_type");
                        shareCustomJson = campaign.getString("share_custom");

                        shareCustom = new JSONObject(shareCustomJson);
                        // An empty share_custom object keeps showStats at "1". A non-empty one
                        // must contain referralStatistics. Otherwise the outer catch closes the
                        // screen with the error toast, as for any other missing key.
                        if(shareCustom.length() != 0) showStats = shareCustom.getString("referralStatistics");

                        // Any nonzero form type expects description as an object; 0 expects an
                        // HTML string.
                        if(homeFormType != 0)
                        {
                            homeDescription = campaign.getJSONObject("description");
                            homeHeadText = homeDescription.getString("home_head_text");
                            homeDescText = homeDescription.getString("home_desc_text");
                            homeBannerImage = homeDescription.getString("home_simple_banner");
                        }
                        else
                        {
                            description = campaign.getString("description");
                        }
                        // Leaves the retry loop with the campaign loaded.
                        break;
                    }
                    catch(Exception ex)
                    {
                        Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error2 = " + ex, 1);
                        resourceHelper.showErrorToast(true);
                        ReferralSdk.shareScreenClosed = true;
                        finish();
                        return;
                    }
                }

                // Picks the user-data source: the cached file when the flag is set and the file
                // has an entry for this campaign, otherwise the network loader.
                userFileWritten = preferenceStore.getPreferences().getBoolean("UserFileWritten",false);
                if(userFileWritten)
                {
                    loading = false;

                    JSONObject userData = null;
                    JSONObject dataForCampaign = null;
                    try
                    {
                        String userFileName = "ir_user_" + bid + ".txt";
                        JsonFileReader jsonFileReader = new JsonFileReader(context);
                        userData = jsonFileReader.readJson(userFileName);
                        userStats = userData.getJSONObject("userStats2");
                        // userStats2 must hold the current campaign's id. A file without it throws
                        // JSONException and falls back to the loader.
                        dataForCampaign = userStats.getJSONObject(campaignId +"");
                    }
                    catch(JSONException ex)
                    {
                        // Regenerate userfile; as on a first open, handleUserData then refreshes
                        // the UI and dismisses the dialog.
                        userFileWritten = false;
                        loading = true;
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // initLoader is called from the main thread through this post.
                                getSupportLoaderManager().initLoader(0, params, ShareScreen.this);
                            }
                        });
                    }
                    catch(Exception ex){
                        Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error3 = " + ex, 1);
                        ReferralSdk.shareScreenClosed = true;
                        finish();
                    }
                    // Runs handleUserData here on the worker thread, before buildUi is posted, so
                    // buildUi picks up the substituted texts.
                    if(userStats != null && dataForCampaign != null) handleUserData(userData);
                }
                else
                {
                    loading = true;

                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            getSupportLoaderManager().initLoader(0, params, ShareScreen.this);
                        }
                    });
                }

                // Posted after the user-data source is chosen, so buildUi sees the campaign
                // fields. The label listeners are attached here because the labels exist only once
                // buildUi has run.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        buildUi();
                        statsLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try
                                {
                                    // A per-campaign entry stored under referral_stats in
                                    // preferences replaces the stats from the user data. When the
                                    // preference or the campaign key is absent, the userStats2
                                    // value is shown.
                                    String statsJson = preferenceStore.getPreferences().getString("referral_stats",null);
                                    if(statsJson != null)
                                    {
                                        JSONObject stats = new JSONObject(statsJson);
                                        String statsForCampaignID = stats.getString(campaignId + "");
                                        if(statsForCampaignID != null)
                                        {
                                            referralStats = statsForCampaignID;
                                        }
                                    }
                                }catch(JSONException ex)
                                {
                                    Logger.log(Logger.LogLevel.ERROR, "IR-SS", "Error4 = " + ex, 1);
                                }

                                RelativeLayout layout = new RelativeLayout(context);
                                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                WebView webView = new WebView(ShareScreen.this);
                                webView.loadDataWithBaseURL(null, referralStats, "text/html", "UTF-8", null);

                                webView.setVerticalScrollBarEnabled(false);
                                webView.setHorizontalScrollBarEnabled(false);

                                layout.addView(webView, textParams);

                                // The Close button needs no action; an AlertDialog button
                                // dismisses the dialog by itself.
                                new AlertDialog.Builder(ShareScreen.this)
                                        .setView(layout)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        });

                        // termsLabel exists only when tncText is non-empty, so the same test
                        // guards the listener.
                        if(!TextUtils.isEmpty(tncText)) {
                            termsLabel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    RelativeLayout layout = new RelativeLayout(context);
                                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView webView = new WebView(ShareScreen.this);
                                    webView.loadDataWithBaseURL(null, tncText, "text/html", "UTF-8", null);

                                    webView.setVerticalScrollBarEnabled(false);
                                    webView.setHorizontalScrollBarEnabled(false);

                                    layout.addView(webView, textParams);


                                    new AlertDialog.Builder(ShareScreen.this)
                                            .setView(layout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            });
                        }

                        // howItWorksLabel exists only when howItWorksText is non-empty, so the
                        // same test guards the listener.
                        if(!TextUtils.isEmpty(howItWorksText)) {
                            howItWorksLabel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    RelativeLayout layout = new RelativeLayout(context);
                                    RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView webView = new WebView(ShareScreen.this);
                                    webView.loadDataWithBaseURL(null, howItWorksText, "text/html", "UTF-8", null);

                                    webView.setVerticalScrollBarEnabled(false);
                                    webView.setHorizontalScrollBarEnabled(false);

                                    layout.addView(webView, textParams);


                                    new AlertDialog.Builder(ShareScreen.this)
                                            .setView(layout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            });
                        }

                        // referralLink is read when the clip changes, so a link that arrives
                        // later through the loader is matched too.
                        if(!TextUtils.isEmpty(referralLink) || !userFileWritten) {
                            final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                                    @Override
                                    public void onPrimaryClipChanged() {
                                        // Appending "" turns a null clip into the text "null", so
                                        // the comparison below always works on a string.
                                        String msg = clipboard.getText() + "";

                                        if (msg.equals(referralLink)) { // checking whether the referral link is present in clipboard
                                             // console logs
                                             Logger.log(Logger.LogLevel.INFO, "IR-SS", "Clipboard changed to: " + clipboard.getText(), 2);

                                             // setting the analytics parameter
                                             Analytics.getInstance(context).track("referral_link_invites_app");
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The contacts icon asks for the permission through this screen; the fragment loads the
        // contacts from its result.
        referralShareFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The listener is registered with the system clipboard service, so it is removed here to
        // stop it firing after the screen is gone.
        if(clipListener != null) ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);

        // A dialog still showing means the screen is being destroyed before its data arrived.
        // Dismissing it avoids a leaked window, and the flag tells the SDK that the screen closed.
        if(loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
            ReferralSdk.shareScreenClosed = true;
        }
    }
}
