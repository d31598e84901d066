/*
 * Collects a name, email and mobile number for a referral campaign, submits them to a server and
 * stores the user's details when the server accepts them. onCreate sets the background, shows a
 * loading dialog and starts a worker thread that waits for the widget JSON, picks the campaign and
 * copies its settings into fields. The thread then posts buildLayout and the click wiring to the
 * main thread, so those fields are always set before any view reads them. Each submit is checked
 * by the same rules, then startLoading runs the loader, whose GET response reaches onLoadFinished.
 * On success the screen finishes.
 */
package com.ixvora.ixvora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixvora.ixvora.ReferralSdk;
import com.ixvora.ixvora.listeners.BitmapCallback;
import com.ixvora.ixvora.e.AppHelper;
import com.ixvora.ixvora.e.JsonFileReader;
import com.ixvora.ixvora.e.ResourceHelper;
import com.ixvora.ixvora.util.AppIdentity;
import com.ixvora.ixvora.util.ImageLoadTask;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen where the user enters name, email or mobile for a campaign.
 * The fields, the "how it works" and terms links are built from the campaign data.
 * If no campaign data is found the screen finishes.
 */
public class CampaignLogin extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Content of the loading dialog: a spinner followed by a message, built in onCreate.
     */
    LinearLayout loadingLayout;
    /**
     * Small spinner built by initLoadingIndicator and appended to rootLayout by startLoading on
     * each submit.
     */
    ProgressBar progressBar;
    /**
     * Both views are created only when their HTML is non-empty, and their click listeners are
     * attached under the same checks, so they are never touched while null.
     */
    private TextView termsText, howItWorksText;

    Typeface typeface;
    AlertDialog.Builder dialogBuilder;
    /**
     * Created and shown in onCreate before the worker thread starts, so it is set when buildLayout
     * dismisses it.
     */
    AlertDialog loadingDialog = null;
    AppHelper appHelper;
    ResourceHelper resourceHelper;
    PreferenceStore preferenceStore;
    LinearLayout rootLayout;
    /**
     * Brand id from AppIdentity, used in the widget file name, the user file name and the bid
     * query parameter.
     */
    private int businessId;
    /**
     * Set by the worker thread to the widget entry whose campaignID matches campaignId; it stays
     * null when no entry matches.
     */
    private JSONObject campaign;
    /**
     * Read from preferences with an empty-string default and sent as the subscriptionID parameter.
     */
    String subscriptionId;
    /**
     * Comes from the intent bundle; a 0 is replaced by the widget's default_campaign, and the
     * value is sent to the server only when it is non-zero.
     */
    private int campaignId;
    /**
     * The three hide flags show their field only when 0; any other value leaves the field out of
     * the layout.
     */
    private int hideName;
    private int hideEmail;
    /**
     * Banner from boxDesc: a name ending in an image extension is used as an img URL, and any
     * other name is looked up as a drawable.
     */
    private String simpleBanner;
    /**
     * Used both as the maximum length filter and as the minimum length in the mobile check, so a
     * valid number has exactly this many characters. With the default of 10, "98765" is rejected
     * and typing stops at 10 characters.
     */
    private int mobileDigitLimit;
    /**
     * Defaults to shown for login type 2 and hidden for any other type when the campaign has no
     * hide_mobile key.
     */
    private int hideMobile;
    /**
     * Sent as the bid_e query parameter next to the plain brand id.
     */
    private String encryptedBid;
    /**
     * All three inputs are always created, even when hidden, so the submit handlers can read all
     * of them; a hidden field is never added and stays empty.
     */
    private AutoCompleteTextView emailInput;
    private AutoCompleteTextView mobileInput;
    private AutoCompleteTextView nameInput;

    /**
     * Runs on the main thread, posted by the worker thread after every campaign field is filled.
     * It builds the whole screen under rootLayout and ends by dismissing the loading dialog.
     */
    @SuppressLint("SetTextI18n")
    private void buildLayout() {
        int actionBarVisible;

        // The campaign's actionbar_enabled wins; a null campaign or a missing or non-integer key
        // falls back to the resource value, which defaults to 1.
        try {
            if (campaign != null) {
                actionBarVisible = campaign.getInt("actionbar_enabled");
            } else {
                actionBarVisible = resourceHelper.getIntegerResource("ir_showActionbarOnScreen", 1);
            }
        } catch (JSONException e) {
            actionBarVisible = resourceHelper.getIntegerResource("ir_showActionbarOnScreen", 1);
        }

        // Only the value 1 adds the action bar; 0 or any other value leaves it out.
        if (actionBarVisible == 1) {
            rootLayout.addView(new ActionBarBuilder(this).createActionBar());
        }

        // An 8dp base margin converted to pixels; the outer form margin is twice that, 16dp.
        int globalMargin = resourceHelper.dpToPx(8);
        int parentMargin = 2 * globalMargin;

        // Everything below the action bar sits in one scroll view, so the banner, form and links
        // scroll together.
        ScrollView scrollView = new ScrollView(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(scrollView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(layout);


        // create web view
        String html = null;
        String mimeType = "text/html";
        String baseUrl = null;
        String encoding = "utf-8";
        // Transparent so that the rootLayout background set in onCreate shows through the header
        // HTML.
        WebView wv = new WebView(this);
        wv.setBackgroundColor(Color.TRANSPARENT);

        boolean noDrawableBanner = false;
        boolean isDrawableBanner = false;
        // Every form type but 0 assembles the header HTML from banner, head text and description.
        // Type 0 loads the campaign's own HTML unchanged.
        if (loginFormType != 0) {
            // Opens a centered div that is closed after the heading and description are appended.
            html = "<link rel=\"stylesheet\" "
                    + "href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">"
                    + "<style>body{background: transparent;}</style><div class=\"text-center\">";
            baseUrl = null;
            mimeType = "text/html";

            // add banner
            if (simpleBanner != null && !simpleBanner.isEmpty()) {
                // Decides by file extension: "promo.png" becomes an img tag with that source,
                // while "promo_banner" is treated as a drawable resource name.
                if (simpleBanner.endsWith(".jpg")
                        || simpleBanner.endsWith(".jpeg")
                        || simpleBanner.endsWith(".png")
                        || simpleBanner.endsWith(".gif")) {
                    html += "\n<img src=\"" + simpleBanner + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                    noDrawableBanner = true;
                } else {
                    int bannerRes = resourceHelper.getDrawableId(simpleBanner);
                    if (bannerRes != 0) {
                        isDrawableBanner = true;
                        // Replaces html with the same prefix followed by an img tag that points
                        // into the app's drawable resources by name; the load below then uses the
                        // drawable folder as its base URL.
                        html = "<link rel=\"stylesheet\" "
                                + "href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">"
                                + "<style>body{background: transparent;}</style><div class=\"text-center\">\n<img src= \"file:///android_res/drawable/" + simpleBanner + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                    } else {
                        // The name is neither an image file nor a known drawable, so the header
                        // has no banner image.
                        noDrawableBanner = true;
                    }
                }
            } else {
                noDrawableBanner = true;
            }

            // add heading
            if (headText != null && !headText.isEmpty()) {
                // The head text is inserted as markup inside an h3, after a line break.
                html += "\n<h3><br />" + headText + "</h3>";
            }

            // add description
            if (descText != null && !descText.isEmpty()) {
                html += "\n<p class=\"lead\">" + descText + "</p>";
            }

            html += "\n</div>";
            // Exactly one of noDrawableBanner and isDrawableBanner is set by the banner branches, so
            // exactly one of these loads runs.
            if (noDrawableBanner) {
                baseUrl = null;
                encoding = "UTF-8";
                wv.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
            } else if (isDrawableBanner) {
                baseUrl = "file:///android_res/drawable/";
                encoding = "utf-8";
                wv.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
            }
        } else {
            // Form type 0 uses the boxDesc string read by the worker thread as the complete page.
            html = htmlBody;
            baseUrl = null;
            encoding = "utf-8";
            wv.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
        }

        // The sizer waits for the WebView's first non-zero measured height, then installs the
        // client that resets its height to WRAP_CONTENT once the page has loaded.
        WebViewSizer sizer = new WebViewSizer(wv);
        wv.getViewTreeObserver().addOnPreDrawListener(sizer);

        layout.addView(wv);

        // Applied again here, before the hint, button and link strings below are looked up.
        resourceHelper.applyCustomLocale();

        LinearLayout fieldsLayout = new LinearLayout(this);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(parentMargin, parentMargin, parentMargin,
                parentMargin);
        fieldsLayout.setLayoutParams(params);
        fieldsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(fieldsLayout);

        nameInput = new AutoCompleteTextView(this);
        LinearLayout.LayoutParams paramsFName = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsFName.setMargins(0, 0, 0, globalMargin);
        nameInput.setLayoutParams(paramsFName);
        nameInput.setTextColor(Color.DKGRAY);
        nameInput.setHintTextColor(Color.GRAY);
        nameInput.setHint(resourceHelper.getStringResource("ir_login_userNameHint", "Enter Name"));
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        nameInput.setMaxLines(1);
        nameInput.setSingleLine(true);
        // Only the name field asks the keyboard for a Next action, and it has no editor listener;
        // the email and mobile fields submit from the keyboard.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        emailInput = new AutoCompleteTextView(this);
        LinearLayout.LayoutParams paramsEmail = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsEmail.setMargins(0, 0, 0, globalMargin);
        emailInput.setLayoutParams(paramsEmail);
        emailInput.setTextColor(Color.DKGRAY);
        emailInput.setHintTextColor(Color.GRAY);
        emailInput.setHint(resourceHelper.getStringResource("ir_login_userEmailHint", "Enter Email Address"));
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setMaxLines(1);
        emailInput.setSingleLine();


        mobileInput = new AutoCompleteTextView(this);
        // The hint comes from a format string resource with mobileDigitLimit as its argument, so a
        // limit of 10 fills the placeholder with 10.
        String mobileHint = getResources().getString(resourceHelper.getStringId(
                "ir_login_userMobileHint"), mobileDigitLimit);
        LinearLayout.LayoutParams paramsMobile = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsMobile.setMargins(0, 0, 0, globalMargin);
        InputFilter[] filterArray = new InputFilter[1];
        // The length filter stops input at mobileDigitLimit characters; the submit checks enforce
        // the matching minimum.
        filterArray[0] = new InputFilter.LengthFilter(mobileDigitLimit);
        mobileInput.setLayoutParams(paramsMobile);
        mobileInput.setTextColor(Color.DKGRAY);
        mobileInput.setHintTextColor(Color.GRAY);
        mobileInput.setHint(mobileHint);
        mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileInput.setMaxLines(1);
        mobileInput.setSingleLine();
        mobileInput.setFilters(filterArray);


        // Enter or Done on the email field runs the same checks as the register button, then
        // submits. Every path returns false, so the default editor action handling still runs.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    firstName = nameInput.getText().toString();
                    email = emailInput.getText().toString();
                    mobile = mobileInput.getText().toString();

                    if (TextUtils.isEmpty(firstName)) {
                        firstName = "";
                    }

                    // Login type 2 validates only the mobile number and any other type validates
                    // only the email. Example with a limit of 10: "12345" fails on length, while
                    // "9876543210" passes if it matches the phone pattern.
                    if (loginType == 2) {
                        if (TextUtils.isEmpty(mobile)
                                || !Patterns.PHONE.matcher(mobile).matches()
                                || mobile.length() < mobileDigitLimit) {
                            showValidationError();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(email)
                                || !Patterns.EMAIL_ADDRESS.matcher(email)
                                .matches()) {
                            showValidationError();
                            return false;
                        }
                    }

                    startLoading();
                }
                return false;
            }
        });

        // Mirrors the email field's listener, so a submit from either keyboard follows the same
        // rules.
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    firstName = nameInput.getText().toString();
                    email = emailInput.getText().toString();
                    mobile = mobileInput.getText().toString();

                    if (TextUtils.isEmpty(firstName)) {
                        firstName = "";
                    }

                    if (loginType == 2) {
                        if (TextUtils.isEmpty(mobile)
                                || !Patterns.PHONE.matcher(mobile).matches()
                                || mobile.length() < mobileDigitLimit) {
                            showValidationError();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(email)
                                || !Patterns.EMAIL_ADDRESS.matcher(email)
                                .matches()) {
                            showValidationError();
                            return false;
                        }
                    }

                    startLoading();
                }
                return false;
            }
        });

        // Fields are added in the order name, mobile, email, each only when its hide flag is 0.
        if (hideName == 0) {
            fieldsLayout.addView(nameInput);
        }

        if (hideMobile == 0) {
            fieldsLayout.addView(mobileInput);
        }

        if (hideEmail == 0) {
            fieldsLayout.addView(emailInput);
        }

        // Its click listener is attached by the runnable that calls buildLayout, right after this
        // method returns.
        registerButton = new Button(this);
        LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        registerParams.setMargins(0, parentMargin, 0, 0);
        registerButton.setLayoutParams(registerParams);
        registerButton.setText(resourceHelper.getStringResource("ir_login_buttonText", "Register"));
        registerButton.setTypeface(typeface);
        // This later call sets the default bold typeface, which replaces the custom typeface set
        // just above.
        registerButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        registerButton.setBackgroundColor(Color.parseColor("#4cae4c"));
        registerButton.setTextColor(Color.WHITE);
        registerButton.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fieldsLayout.addView(registerButton);

        // Row under the form holding the terms link, the separator and the how-it-works link.
        LinearLayout childLayout = new LinearLayout(this);
        childLayout.setOrientation(LinearLayout.HORIZONTAL);
        childLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        childLayout.setWeightSum(2);
        layout.addView(childLayout);

        if (!TextUtils.isEmpty(termsHtml)) {
            termsText = new TextView(this);
            LinearLayout.LayoutParams termsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            termsParams.setMargins(globalMargin, globalMargin, globalMargin,
                    globalMargin);
            termsText.setLayoutParams(termsParams);
            termsText.setText(resourceHelper.getStringResource("ir_tnc",
                    "Terms And Conditions"));
            termsText.setTypeface(typeface);
            childLayout.addView(termsText);
        }

        // The "|" separator appears only when both links are present.
        if (!TextUtils.isEmpty(termsHtml)
                && !TextUtils.isEmpty(howItWorksHtml)) {
            TextView separator = new TextView(this);
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            separatorParams.setMargins(globalMargin, globalMargin, globalMargin,
                    globalMargin);
            separator.setLayoutParams(separatorParams);
            separator.setText("|");
            separator.setTypeface(typeface);
            childLayout.addView(separator);
        }

        if (!TextUtils.isEmpty(howItWorksHtml)) {
            howItWorksText = new TextView(this);
            LinearLayout.LayoutParams howItWorksParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            howItWorksParams.setMargins(globalMargin, globalMargin,
                    globalMargin, globalMargin);
            howItWorksText.setLayoutParams(howItWorksParams);
            howItWorksText.setText(resourceHelper.getStringResource("ir_how_it_works",
                    "How It Works"));
            howItWorksText.setTypeface(typeface);
            childLayout.addView(howItWorksText);

        }
        // rootLayout is already the content view since onCreate; it is set again now that all of
        // its children have been added.
        setContentView(rootLayout);
        loadingDialog.dismiss();
    }

    /**
     * Also used for server-side failures in onLoadFinished, so a rejected login shows the same
     * message as a local format error.
     */
    private void showValidationError() {
        String message;
        if (loginType == 2) {
            message = resourceHelper.getStringResource("ir_Invalid_mobie",
                    "Enter Mobile Number");
        } else {
            message = resourceHelper.getStringResource("ir_valid_email", "Enter Valid Email ID");
        }
        Toast.makeText(CampaignLogin.this, message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the keyboard, schedules the request and shows the small spinner.
     */
    private void startLoading() {
        try {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // When no view has focus, getCurrentFocus returns null; the resulting exception is
            // caught and only logged.
            if (mInputMethodManager != null)
                mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "IR-CL", "Error3 = " + e, 1);
        }
        // make the request to server
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                getSupportLoaderManager().initLoader(0, null,
                        CampaignLogin.this);
            }
        });

        // A view can have only one parent, and adding one that already has a parent throws, so the
        // spinner is detached from an earlier submit before being added again.
        if (progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
        rootLayout.addView(progressBar);
        rootLayout.invalidate();
    }

    /**
     * The loader reads email, mobile and firstName, which the submit handlers set just before
     * startLoading.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<JSONObject> onCreateLoader(int id,
                                                                  Bundle args) {

        return new AsyncTaskLoader<JSONObject>(
                this) {

            @Override
            protected void onStartLoading() {
                // forceLoad starts a fresh request every time the loader starts; no earlier result
                // is reused.
                forceLoad();
            }

            @Override
            public JSONObject loadInBackground() {
                try {

                    // Values are taken from the fields at load time, and appendQueryParameter
                    // percent-encodes them.
                    Uri.Builder builder = new Uri.Builder().scheme("https")
                            .authority("www.campaign-api.example")
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", businessId + "")
                            .appendQueryParameter("bid_e", encryptedBid)
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("mobile", mobile)
                            .appendQueryParameter("fname", firstName)
                            .appendQueryParameter("subscriptionID",
                                    subscriptionId);
                    // campaignID is sent only when it is non-zero.
                    if (campaignId != 0) {
                        builder.appendQueryParameter("campaignID", campaignId
                                + "");
                    }

                    URL url = new URL(builder.build().toString());

                    HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();

                    // Reads time out after 10 seconds and connecting after 15; a timeout surfaces
                    // as an IOException below.
                    urlConnection.setReadTimeout(10000 /*milliseconds*/);
                    urlConnection.setConnectTimeout(15000 /*milliseconds*/);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    // For an HTTP error status such as 404, getInputStream throws an IOException,
                    // which takes the warning branch.
                    InputStream is = urlConnection
                            .getInputStream();

                    // Reads the whole body as UTF-8 in 256-character chunks until read returns -1.
                    Reader reader = new InputStreamReader(is, "UTF-8");
                    StringBuilder str = new StringBuilder();
                    char[] buff = new char[256];
                    while (true) {
                        int rsz = reader.read(buff);
                        if (rsz < 0)
                            break;
                        str.append(buff, 0, rsz);
                    }

                    // The body must be a single JSON object; anything else throws JSONException,
                    // which the generic catch logs before null is returned.
                    return new JSONObject(str.toString());
                } catch (IOException io) {
                    Logger.log(Logger.LogLevel.WARN, "IR-CL", "Error4 = "
                            + io, 1);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "IR-CL", "Error5 = "
                            + e, 1);
                }
                // Null tells onLoadFinished that the request failed, so it shows the validation
                // message.
                return null;
            }
        };
    }

    /**
     * Nothing from the loader is kept in this activity, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(
            Loader<JSONObject> loader) {
    }

    @Override
    public void onLoadFinished(
            Loader<JSONObject> loader,
            JSONObject data) {
        // Destroying loader 0 first means the next submit's initLoader builds a new loader and
        // sends a new request, instead of returning this result again.
        getSupportLoaderManager().destroyLoader(loader.getId());
        try {
            if (data == null) {
                showValidationError();
                return;
            }
            // A missing Authentication or userID key throws, and the catch shows the validation
            // message.
            String authentication = data.getString("Authentication");
            int userId = data.getInt("userID");
            // Success needs the exact string "success" and a non-zero userID; any other
            // combination shows the validation message.
            if (authentication.equals("success") && userId != 0) {
                // The response must also carry email, fname and mobile; a missing key throws after
                // the earlier puts, and the catch below shows the validation message.
                preferenceStore.putString("email", data.getString("email"));
                preferenceStore.putString("fname", data.getString("fname"));
                preferenceStore.putString("mobile", data.getString("mobile"));
                // The autoLogin flag is written only on a successful login.
                preferenceStore.putBoolean("autoLogin", true);
                // With businessId 42 the file is "ir_user_42.txt"; it holds the complete response
                // JSON.
                String userFile = "ir_user_" + businessId + ".txt";
                // create user file
                appHelper.writeFile(data.toString(), userFile, "IR-CL",
                        "UserFileWritten", preferenceStore.getPreferences());
                // Passes the campaign resolved on this screen, possibly the widget default, to the
                // SDK instance before closing.
                ReferralSdk.getInstance(this).setCampaignId(
                        campaignId);
                finish();
            } else {
                showValidationError();
            }

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "IR-CL", "Error6 = " + e, 1);
            showValidationError();
        }
    }

    /**
     * Builds the 100 by 100 pixel indeterminate spinner that startLoading appends to rootLayout.
     */
    public void initLoadingIndicator() {
        RelativeLayout.LayoutParams paramsProgress = new RelativeLayout.LayoutParams(100, 100);
        paramsProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleSmall);
        progressBar.setLayoutParams(paramsProgress);
        progressBar.setIndeterminate(true);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the helpers are created before the background and strings use them,
        // the loading dialog is shown before the worker thread starts, and the thread is started
        // last.
        super.onCreate(savedInstanceState);

        // set layout
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        appHelper = new AppHelper(this);
        resourceHelper = new ResourceHelper(this);

        // add the background
        int backgroundRes = resourceHelper.getStringId("ir_screenBackgroundImg");
        if (backgroundRes != 0) {
            String background = getString(backgroundRes);
            int backgroundDrawableId = resourceHelper.getDrawableId(background);
            // The extension test runs before the drawable lookup, so "bg.png" is always fetched
            // through ImageLoadTask, even when a drawable with that name exists.
            if (background.endsWith(".jpg")
                    || background.endsWith(".png")
                    || background.endsWith(".jpeg")
                    || background.endsWith(".gif")) {
                new ImageLoadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // Set from the async callback once the bitmap has arrived; until then the
                        // root has no background from this branch.
                        rootLayout.setBackgroundDrawable(new BitmapDrawable(
                                bitmap));
                    }
                }).execute(background);

            } else {
                // A non-zero id means the string names a drawable resource, which takes precedence
                // over color parsing.
                if (backgroundDrawableId != 0) {
                    Drawable backgroundDraw = getResources().getDrawable(backgroundDrawableId);
                    rootLayout.setBackgroundDrawable(backgroundDraw);
                } else {
                    if (background.startsWith("rgba(")) {
                        // The four parsed values go to Color.argb in array order, so element 0 is
                        // used as the alpha.
                        int[] colors = resourceHelper.parseRgbaColor(background);
                        rootLayout.setBackground(new ColorDrawable(Color.argb(
                                colors[0], colors[1], colors[2], colors[3])));
                    } else if (background.startsWith("#")) {
                        // Only the seven-character #RRGGBB form is parsed; "#fff" or "#80ffffff"
                        // log the warning and fall back to the default color.
                        if (background.length() == 7) {
                            rootLayout.setBackgroundDrawable(new ColorDrawable(Color
                                    .parseColor(background)));
                        } else {
                            Logger.log(Logger.LogLevel.WARN, "IR-CL", "**Color Code Warning** Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                            rootLayout.setBackgroundColor(resourceHelper.getColorResource(
                                    "ir_share_screen_background_color", "#ffffff"));
                        }
                    } else {
                        rootLayout.setBackgroundColor(resourceHelper.getColorResource(
                                "ir_share_screen_background_color", "#ffffff"));
                    }
                }
            }
        } else {
            rootLayout.setBackgroundColor(resourceHelper.getColorResource(
                    "ir_share_screen_background_color", "#ffffff"));
        }

        // Positive integer from resources, defaulting to 10; it sets both the mobile length filter
        // and the hint argument.
        mobileDigitLimit = resourceHelper.getPositiveInteger("ir_MobieNoDigitLimit", 10);
        // The root is set as content right away, so its background shows behind the loading dialog
        // while the campaign is resolved.
        setContentView(rootLayout);
        // build dialog
        loadingLayout = new LinearLayout(this);

        ProgressBar spinner = new ProgressBar(this, null,
                android.R.attr.progressBarStyleInverse);
        spinner.setIndeterminate(true);
        typeface = resourceHelper.getCustomTypeface();

        resourceHelper.applyCustomLocale();


        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        loadingLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
        loadingLayout.setBackgroundColor(Color.WHITE);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setPadding(0, 30, 0, 30);
        loadingLayout.addView(spinner);
        TextView message = new TextView(this);
        message.setText(resourceHelper.getStringResource("ir_loading_message",
                "Please wait. Page is loading..."));
        message.setTypeface(null, Typeface.BOLD);
        message.setBackgroundColor(Color.WHITE);
        message.setTextColor(Color.GRAY);
        message.setPadding(30, 0, 0, 0);
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER_VERTICAL);
        message.setTypeface(typeface);
        loadingLayout.addView(message);

        // get dialog builder
        dialogBuilder = new AlertDialog.Builder(this);
        // Set layout to popup
        dialogBuilder.setView(loadingLayout).setCancelable(false);
        // start the dialog
        loadingDialog = dialogBuilder.create();
        loadingDialog.show();

        // init loader
        initLoadingIndicator();

        ReferralSdk.getInstance(this);

        AppIdentity appIdentity = new AppIdentity(this);
        businessId = appIdentity.getBrandId();
        encryptedBid = appIdentity.getEncodedBrandId();

        preferenceStore = new PreferenceStore(this);
        // An empty subscriptionID is sent when none has been stored.
        subscriptionId = preferenceStore.getPreferences().getString("subscriptionID", "");

        // getInt below returns 0 when campaignID is absent from this bundle, and that 0 selects
        // the widget's default campaign.
        Bundle data = getIntent().getBundleExtra("com.ixvora.sdk.campaignlogin.params");

        campaignId = data.getInt("campaignID");

        // The worker thread reads files and sleeps, which keeps that work off the main thread;
        // every view change it causes is posted back to the main looper.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isCampaignInactive = true;
                try {
                    // wait 10 seconds for json file to be written
                    int i = 0;
                    JSONObject jsonWidget = null;
                    // Polls the WidgetFileWritten flag up to 10 times, one second apart, so it
                    // waits about 10 seconds before giving up on the widget file.
                    while (i < 10) {
                        boolean campaignFileWritten = preferenceStore.getPreferences().getBoolean("WidgetFileWritten", false);
                        if (campaignFileWritten) {
                            JsonFileReader fileReader = new JsonFileReader(CampaignLogin.this);
                            jsonWidget = fileReader.readJson("ir_widget_" + businessId + ".txt");
                            break;
                        } else {
                            try {
                                // sleep for 1000 milli second
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                Logger.log(Logger.LogLevel.ERROR, "IR-CL", "Error1 = " + ie, 0);
                            }
                        }
                        i++;
                    }
                    // Without a widget, isCampaignInactive becomes false and campaign stays null,
                    // so the screen closes with the error toast instead of opening the
                    // inactive-campaign screen.
                    if (jsonWidget != null) {
                        JSONArray campaigns = jsonWidget.getJSONArray("campaigns");
                        // if campaignID is not set take it from widget
                        if (campaignId == 0)
                            campaignId = jsonWidget.getInt("default_campaign");

                        // get campaign data
                        if (campaigns.length() > 0 && campaignId != 0) {
                            for (int index = 0; index < campaigns.length(); index++) {
                                JSONObject tempCampaign = campaigns.getJSONObject(index);
                                if (campaignId == tempCampaign.getInt("campaignID")) {
                                    campaign = tempCampaign;
                                    isCampaignInactive = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        Logger.log(Logger.LogLevel.WARN, "IR-CL", "Some problem occurred. Widget file not written.", 0);
                        isCampaignInactive = false;
                    }
                    // Inactive means the widget was read but no campaign matched; the inactive
                    // screen is started from the main thread and gets the campaign id that was
                    // looked for.
                    if (isCampaignInactive) {
                        Handler mainHandler = new Handler(CampaignLogin.this.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CampaignLogin.this, IRInActiveCampaign.class);
                                intent.putExtra("campaignID", campaignId);
                                startActivity(intent);
                                CampaignLogin.this.finish();
                            }
                        });
                        return;
                    }
                    // Reached only when the widget file could not be read.
                    if (campaign == null) {
                        resourceHelper.showErrorToast(true);
                        finish();
                        return;
                    }
                    // Every key read from here to the hide flags is required. A missing one
                    // throws, and the catch below closes the screen with the error toast.
                    termsHtml = campaign.getString("tnc");
                    howItWorksHtml = campaign.getString("howItWorks");
                    loginType = campaign.getInt("login_type");
                    loginFormType = campaign.getInt("login_form_type");

                    // boxDesc is a plain HTML string for form type 0 and an object holding
                    // head_text, desc_text and simple_banner for any other type.
                    if (loginFormType == 0) {
                        htmlBody = campaign.getString("boxDesc");
                    } else {
                        boxDesc = campaign.getJSONObject("boxDesc");
                        headText = boxDesc.getString("head_text");
                        descText = boxDesc.getString("desc_text");
                        simpleBanner = boxDesc.getString("simple_banner");
                    }

                    // find out if the name field is hidden
                    if (campaign.has("hide_name")) {
                        hideName = campaign.getInt("hide_name");
                    } else {
                        hideName = 0;
                    }

                    // find out if the email and mobile fields are hidden
                    if (campaign.has("hide_email")) {
                        hideEmail = campaign.getInt("hide_email");
                    } else {
                        hideEmail = 0;
                    }

                    if (campaign.has("hide_mobile")) {
                        hideMobile = campaign.getInt("hide_mobile");
                    } else {
                        if (loginType == 2) {
                            hideMobile = 0;
                        } else {
                            hideMobile = 1;
                        }
                    }
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "IR-CL", "Error2 = " + e, 1);
                    resourceHelper.showErrorToast(true);
                    finish();
                    return;
                }

                // use a handler to run a task on main thread
                Handler mainHandler = new Handler(CampaignLogin.this.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // add view to parent layout
                        CampaignLogin.this.buildLayout();

                        // handle register button click
                        registerButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                firstName = nameInput.getText().toString();
                                email = emailInput.getText().toString();
                                mobile = mobileInput.getText().toString();

                                if (TextUtils.isEmpty(firstName)) {
                                    firstName = "";
                                }

                                if (loginType == 2) {
                                    if (TextUtils.isEmpty(mobile)
                                            || !Patterns.PHONE.matcher(mobile)
                                            .matches()
                                            || mobile.length() < mobileDigitLimit) {
                                        showValidationError();
                                        return;
                                    }
                                } else {
                                    if (TextUtils.isEmpty(email)
                                            || !Patterns.EMAIL_ADDRESS.matcher(
                                            email).matches()) {
                                        showValidationError();
                                        return;
                                    }
                                }

                                startLoading();
                            }
                        });

                        // handle term text click
                        if (!TextUtils.isEmpty(termsHtml)) {
                            // termsText is non-null here because buildLayout created it under the
                            // same non-empty check.
                            termsText.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View view) {
                                    RelativeLayout layout = new RelativeLayout(CampaignLogin.this);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView wv = new WebView(CampaignLogin.this);
                                    // A new WebView and dialog are built on every click, showing
                                    // the campaign's tnc HTML.
                                    wv.loadDataWithBaseURL(null, termsHtml, "text/html", "UTF-8", null);
                                    layout.addView(wv, params);

                                    AlertDialog.Builder alert = new AlertDialog.Builder(
                                            CampaignLogin.this);
                                    alert.setView(layout)
                                            .setPositiveButton("Close",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                        }
                                                    });
                                    alert.create().show();
                                }
                            });
                        }

                        // handle how it works click
                        if (!TextUtils.isEmpty(howItWorksHtml)) {
                            howItWorksText.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View view) {
                                    RelativeLayout layout = new RelativeLayout(CampaignLogin.this);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView wv = new WebView(CampaignLogin.this);
                                    // Shows the campaign's howItWorks HTML the same way the terms
                                    // link shows tnc.
                                    wv.loadDataWithBaseURL(null,
                                            howItWorksHtml, "text/html", "utf-8", null);
                                    layout.addView(wv, params);

                                    AlertDialog.Builder alert = new AlertDialog.Builder(
                                            CampaignLogin.this);
                                    alert.setView(layout)
                                            .setPositiveButton("Close",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                        }
                                                    });
                                    alert.create().show();
                                }
                            });
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Dismisses the loading dialog if the screen closes before buildLayout has run, for example
     * when the campaign is missing or inactive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Raw tnc HTML from the campaign; empty means no terms link.
     */
    private String termsHtml;

    /**
     * Captured from the inputs on each submit and sent as query parameters; firstName is never
     * null once captured.
     */
    private String email;
    private String firstName;
    private String mobile;
    /**
     * 2 selects mobile validation; any other value selects email validation.
     */
    private int loginType;
    /**
     * 0 renders htmlBody unchanged; any other value assembles the header from banner, head text
     * and description.
     */
    private int loginFormType;

    private Button registerButton;

    private String headText;

    private String descText;

    private String htmlBody;

    /**
     * Campaign boxDesc object, set only for non-zero form types.
     */
    JSONObject boxDesc;

    /**
     * Raw howItWorks HTML from the campaign; empty means no how-it-works link.
     */
    private String howItWorksHtml;
}
