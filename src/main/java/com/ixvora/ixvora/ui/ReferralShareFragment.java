/*
 * Builds a grid of share icons for the channels that appear in the passed list of enabled codes
 * and whose app is found on the device, fetches the user's referral details from a web service,
 * and fills placeholders in the share texts with them. The constructor reads the share texts from
 * the arguments bundle. The loader's background request caches some user details in preferences
 * and a private file, then posts applyUserData to the main thread to substitute the placeholders.
 * buildShareView lays out the icons, and setShareClickListeners wires each icon to a send intent
 * that reads the texts when tapped, so taps made after applyUserData send the filled text. The
 * contacts icon instead goes through the read-contacts permission, shows a blocking loading dialog
 * and starts ContactsLoader with this object as its Marker; userId, campaignId and that dialog are
 * static, so every instance shares them.
 */
package com.ixvora.ixvora.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony.Sms;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixvora.ixvora.Analytics;
import com.ixvora.ixvora.ReferralSdk;
import com.ixvora.ixvora.listeners.Marker;
import com.ixvora.ixvora.api.ContactSync;
import com.ixvora.ixvora.util.ContactsLoader;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.PreferenceStore;
import com.ixvora.ixvora.e.AppHelper;
import com.ixvora.ixvora.e.ResourceHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Marker: the constructor stores this in contactSource, and that reference is what
 * ContactsLoader receives in loadContacts and onRequestPermissionsResult.
 */
public class ReferralShareFragment extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject>, Marker {

    /**
     * Each icon field stays null unless buildShareView adds that channel, and
     * setShareClickListeners attaches a listener only to the ones that are non-null.
     */
    private ImageView whatsappIcon, facebookIcon, twitterIcon, linkedInIcon, googlePlusIcon, smsIcon,
            pinterestIcon, telegramIcon, gmailIcon, messengerIcon, contactsIcon;
    /**
     * Set to this in the second constructor and passed to every ContactsLoader this class creates.
     */
    Marker contactSource;

    /**
     * whatsappText, inviteMailText, shareSubject and popupShareText start as the raw bundle
     * strings and have their placeholders replaced by applyUserData; shareMessage is rebuilt on
     * each share click from these and referralLink.
     */
    private String whatsappText, inviteMailText, referralLink, shareMessage, shareSubject = null, popupShareText;
    String referralCode, firstName, uniqueCode, email, subscriptionId;
    /**
     * Static, so the values from the last constructed instance, or from the last applyUserData
     * call, are what every instance and the loader see.
     */
    static int userId, campaignId;
    JSONObject userData;
    /**
     * buildShareView replaces context with baseContext when useBaseContext is true, and every
     * view, dialog and intent made afterwards uses that context.
     */
    Context context, baseContext;
    AppHelper appHelper;
    ResourceHelper resourceHelper;
    LinearLayout rootLayout;
    LinearLayout progressLayout;

    /**
     * Leaves every helper and the arguments null, so buildShareView, the loader and readArguments
     * only work on an instance made with the other constructor.
     */
    public ReferralShareFragment() {
        // Required empty public constructor
    }

    Bundle arguments;
    ProgressBar progressBar;
    Typeface typeface;
    boolean useBaseContext = false;
    /**
     * Channel codes held as strings; a channel's icon is built only when its code is in this list,
     * and the email icon accepts either of two codes.
     */
    ArrayList<String> enabledShareApps;
    /**
     * Static and shared: loadContacts creates and shows it, sendUserData hands it to ContactSync,
     * and onDestroy dismisses it if it is still showing.
     */
    static AlertDialog loadingDialog;
    AlertDialog.Builder dialogBuilder;
    PreferenceStore preferenceStore;

    /**
     * Creates the helpers from the given context and then reads the bundle at once, so arguments
     * must be non-null when this runs; the list is stored as the same reference that was passed
     * in.
     */
    public ReferralShareFragment(Context context, ArrayList<String> arrayList, Bundle arguments) {
        this.enabledShareApps = arrayList;
        this.context = context;
        this.arguments = arguments;
        this.contactSource = this;
        this.appHelper = new AppHelper(context);
        this.resourceHelper = new ResourceHelper(context);
        this.preferenceStore = new PreferenceStore(context);
        readArguments();
    }

    /**
     * Writes the raw user-details JSON to an app-private file named after the given id; the loader
     * passes bid, so a bid of 42 gives the file name ir_user_42.txt, and MODE_PRIVATE replaces any
     * earlier file of that name.
     */
    private void saveUserFile(String data, String userId) {
        try {
            final String userFileName = "ir_user_" + userId + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(userFileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            // The flag is set only after write and close both succeed, so a failed write leaves it
            // unchanged.
            preferenceStore.putBoolean("UserFileWritten", true);
        } catch (Exception e) {
            // Any failure here ends the whole flow: the shared failure flag is set, an error toast
            // is shown and the host activity from ReferralSdk is finished, not this one.
            Logger.log(Logger.LogLevel.ERROR, "IR-SBVC", "File write failed: " + e, 0);
            ReferralSdk.failed = true;
            resourceHelper.showErrorToast(true);
            ReferralSdk.getActivity().finish();
        }
    }

    /**
     * Runs when the contacts icon is tapped; it does anything only when checkContactsPermission
     * reports access already granted, and otherwise the permission request started there decides
     * what happens next.
     */
    @SuppressLint("SetTextI18n")
    private void loadContacts() {

        if (checkContactsPermission()) {

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            progressBar.setIndeterminate(true);

            progressLayout = new LinearLayout(context);
            progressLayout.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressLayout.setLayoutParams(layoutParams);
            progressLayout.setBackgroundColor(Color.WHITE);
            progressLayout.setGravity(Gravity.CENTER);
            progressLayout.setPadding(0, 30, 0, 30);

            progressLayout.addView(progressBar);

            TextView text = new TextView(context);
            text.setText(resourceHelper.getStringResource("ir_contactSync_loading_message", "Please wait..."));
            text.setTextColor(Color.GRAY);
            text.setTypeface(null, Typeface.BOLD);
            text.setBackgroundColor(Color.WHITE);
            text.setPadding(30, 0, 0, 0);
            text.setTextSize(14);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTypeface(typeface);

            progressLayout.addView(text);

            dialogBuilder = new AlertDialog.Builder(context);
            // Not cancelable, so back presses and outside taps cannot dismiss it while contacts
            // are being loaded and synced; it goes away only when other code dismisses it, such as
            // onDestroy.
            dialogBuilder.setView(progressLayout).setCancelable(false);
            // Kept in the static field so sendUserData can pass the same dialog on to ContactSync.
            loadingDialog = dialogBuilder.create();
            loadingDialog.show();

            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "Contacts access permission granted by the user.", 1);

            // Constructed only for its effect; no reference is kept, and it is given this object
            // as the Marker through contactSource.
            new ContactsLoader(context, contactSource);

        }
    }

    /**
     * Returns true only when contacts can be read right now; false means a permission request or
     * an explanation dialog has just been started instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Boolean checkContactsPermission() {
        // Below Android M the permission is granted at install time, so both of the other branches
        // return true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // When the system says an explanation should be shown, the request waits until the
                // user taps the positive button; cancelling that dialog sends no request at all.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_CONTACTS)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Permission Required");
                    builder.setMessage("Read contact permission is necessary to get contact list!!!");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1 must match the case in onRequestPermissionsResult, or
                            // the grant will not start ContactsLoader.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                        }
                    });

                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    // Same request code 1 as the dialog path, so both reach the same result
                    // handler.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                }
                // Contacts are loaded from onRequestPermissionsResult once the user grants access.
                return false;
            }
            return true;
        } else return true;
    }

    /**
     * Missing string keys come back as null and missing int keys as 0, so a bundle without
     * campaignID gives campaignId 0, and the loader then leaves that parameter out of its request.
     */
    private void readArguments() {
        arguments.getInt("bid");
        arguments.getString("bid_e");
        userId = arguments.getInt("userID");
        campaignId = arguments.getInt("campaignID");
        referralLink = arguments.getString("referral_link");
        popupShareText = arguments.getString("popup_shareText");
        inviteMailText = arguments.getString("inviteMail");
        whatsappText = arguments.getString("whatsp_txt");
        shareSubject = arguments.getString("shareSubject");
    }

    /**
     * The imageView argument is thrown away and replaced by a new view, so callers must assign the
     * return value; passing the field in does not update it.
     */
    public ImageView createIconView(ImageView imageView, int resource) {

        int margin = resourceHelper.dpToPx(8);
        imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(margin, margin, margin, margin);
        // Width and height come from getIconSize in raw pixels, so every icon is square and fills
        // one of the three weighted cells in a row.
        int dimension = getIconSize();
        params.width = dimension;
        params.height = dimension;
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageResource(resource);
        return imageView;
    }

    /**
     * The loader fetches and stores user details as side effects and always delivers null, so
     * onLoadFinished only tears it down.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {

        // Bound to the host activity from ReferralSdk rather than to this object's context.
        return new AsyncTaskLoader<JSONObject>(ReferralSdk.getActivity()) {
            @Override
            protected void onStartLoading() {
                // AsyncTaskLoader does not start work on its own, so forcing the load here makes
                // loadInBackground run each time the loader starts.
                forceLoad();
            }

            @Override
            public JSONObject loadInBackground() {

                // Inputs come from stored preferences: bid defaults to 0, bid_e and android_id to
                // null, and the contact fields to empty strings.
                int bid = preferenceStore.getPreferences().getInt("bid", 0);
                String bidE = preferenceStore.getPreferences().getString("bid_e", null);
                String androidId = preferenceStore.getPreferences().getString("android_id", null);
                String existingEmail = preferenceStore.getPreferences().getString("email", "");
                String existingName = preferenceStore.getPreferences().getString("fname", "");
                String existingMobile = preferenceStore.getPreferences().getString("mobile", "");
                String customValues = preferenceStore.getPreferences().getString("customValues", "");

                try {
                    Uri.Builder builder = new Uri.Builder();
                    // appendQueryParameter encodes each value, so names or emails with spaces or
                    // symbols reach the server intact.
                    builder.scheme("https")
                            .authority("www.share-campaigns.example")
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("email", existingEmail)
                            .appendQueryParameter("mobile", existingMobile)
                            .appendQueryParameter("fname", existingName)
                            .appendQueryParameter("customValue", customValues)
                            .appendQueryParameter("subscriptionID", subscriptionId);

                    // The campaign parameter is sent only for a non-zero id; 0 is what a missing
                    // campaignID in the bundle produces.
                    if (campaignId != 0) {
                        builder.appendQueryParameter("campaignID", campaignId + "");
                    }

                    // android_id is added only when one has been stored, so the parameter is
                    // absent rather than empty.
                    if (androidId != null)
                        builder.appendQueryParameter("android_id", androidId);

                    Uri uri = builder.build();

                    URL url = new URL(uri.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // A read longer than 10 seconds or a connect longer than 15 seconds throws,
                    // and the outer catch only logs it.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    // For an error HTTP status HttpURLConnection throws here, so the body of a
                    // failed response is never parsed.
                    InputStream in = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(in, "UTF-8");

                    StringBuilder total = new StringBuilder();
                    int datasize;
                    char[] buffer = new char[256];
                    // Reads the UTF-8 body in 256-char chunks until end of stream; for example, a
                    // 600-char body takes reads of 256, 256 and 88.
                    while ((datasize = reader.read(buffer)) != -1) {
                        total.append(buffer, 0, datasize);
                    }

                    // A body that is not a JSON object throws JSONException, which the outer catch
                    // logs and swallows.
                    final JSONObject response = new JSONObject(total.toString());

                    // Any non-empty object counts as a response to check; only an empty object is
                    // treated as an improper reply.
                    if (response.length() > 0) {
                        // getString and getInt throw if Authentication or userID is missing, and
                        // that exception lands in the outer catch.
                        String authentication = response.getString("Authentication");
                        // This local shadows the static userId; the field changes only later, when
                        // applyUserData runs on the main thread.
                        int userId = response.getInt("userID");

                        // Both an Authentication value of success and a non-zero id are required;
                        // any other reply is dropped without a log line and the flow simply stops.
                        if (authentication.equals("success") && userId != 0) {
                            // The returned email, fname and mobile overwrite the stored ones, so
                            // the next request sends the values the server last returned.
                            preferenceStore.putString("email", response.getString("email"));
                            preferenceStore.putString("fname", response.getString("fname"));
                            preferenceStore.putString("mobile", response.getString("mobile"));
                            // The file is keyed by bid, not by the returned user id.
                            saveUserFile(response + "", bid + "");

                            // applyUserData is posted to the main looper so that the text fields
                            // read by the click listeners, and the toast and finish calls on its
                            // error path, run on the UI thread.
                            Handler handler = new Handler(ReferralSdk.getActivity().getMainLooper());
                            final Runnable r = new Runnable() {
                                public void run() {
                                    applyUserData(response);
                                }
                            };
                            handler.post(r);
                        }
                        // Returns null on success too; results reach the activity only through the
                        // posted Runnable.
                        return null;

                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "IR-SBVC", "Improper response from User Data API.", 1);
                        // Unlike the catch below, this path marks the SDK as failed and closes the
                        // host activity.
                        ReferralSdk.failed = true;
                        ReferralSdk.getActivity().finish();
                        return null;
                    }

                } catch (Exception e) {
                    // Network, HTTP and JSON errors are only logged here: the failure flag stays
                    // as it was and no activity is finished.
                    Logger.log(Logger.LogLevel.ERROR, "IR-SBVC", "Error5 = " + e, 1);
                }
                return null;
            }

        };
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    /**
     * data is always null because loadInBackground returns null on every path; destroying the
     * loader by id keeps it from delivering again or restarting with the activity.
     */
    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Keeps the given JSON in userData and starts a ContactSync with it, the static userId and
     * campaignId, and the dialog that loadContacts showed.
     */
    public void sendUserData(JSONObject userData) {
        this.userData = userData;
        ContactSync contactSync = new ContactSync(this.userData.toString(), userId, campaignId, loadingDialog);
        contactSync.startSync();
    }

    /**
     * Builds a vertical layout of four rows, each with a weight sum of 3, and places icons in a
     * fixed channel order, so which row an icon lands in depends on how many channels before it
     * were shown.
     */
    public View buildShareView() {

        // Must run before any view is made, because every view and size lookup below uses context.
        if (useBaseContext) {
            context = baseContext;
        }

        typeface = resourceHelper.getCustomTypeface();
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(llParams);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Every icon's layout params carry weight 1.0, so up to three cells split each row's width
        // equally; empty rows are still added.
        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_HORIZONTAL);
        row1.setWeightSum(3);
        rootLayout.addView(row1);

        LinearLayout row2 = new LinearLayout(context);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_HORIZONTAL);
        row2.setWeightSum(3);
        rootLayout.addView(row2);

        LinearLayout row3 = new LinearLayout(context);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        row3.setGravity(Gravity.CENTER_HORIZONTAL);
        row3.setWeightSum(3);
        rootLayout.addView(row3);

        LinearLayout row4 = new LinearLayout(context);
        row4.setOrientation(LinearLayout.HORIZONTAL);
        row4.setGravity(Gravity.CENTER_HORIZONTAL);
        row4.setWeightSum(3);
        rootLayout.addView(row4);

        // count is the number of icons placed so far, and it picks the row: 0–2 go to row1, 3–5 to
        // row2, 6–8 to row3, 9 and up to row4. Each check below tests only the thresholds count can
        // have reached by then. For example, messenger is at most the fourth icon, so it never
        // needs row3. With all eleven channels, count ends at 11.
        int count = 0;
        ApplicationInfo applicationInfo;
        // The contacts channel needs one of two contacts provider packages, checked in order, with
        // the second tried only when the first is not found.
        applicationInfo = appHelper.getApplicationInfo("com.android.providers.contacts");

        if (applicationInfo == null)
            applicationInfo = appHelper.getApplicationInfo("com.samsung.android.contacts");

        if (applicationInfo != null && enabledShareApps.contains("16")) {
            int drawableId = resourceHelper.getDrawableId("ir_contacts");
            // A custom drawable bundled under the ir_ name wins; getDrawableId returning 0 makes
            // the code fall back to the installed app's own icon.
            if (drawableId != 0) {
                contactsIcon = createIconView(contactsIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                contactsIcon = createShareIcon();
                contactsIcon.setImageDrawable(applicationIcon);
            }
            row1.addView(contactsIcon);
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.whatsapp");
        if (applicationInfo != null && enabledShareApps.contains("13")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_whatsapp");
            if (drawableId != 0) {
                whatsappIcon = createIconView(whatsappIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                whatsappIcon = createShareIcon();
                whatsappIcon.setImageDrawable(applicationIcon);
            }
            row1.addView(whatsappIcon);
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.google.android.gm");
        // The email channel is shown when either of its two codes is enabled.
        if (applicationInfo != null && (enabledShareApps.contains("2") || enabledShareApps.contains("18"))) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_gmail");
            if (drawableId != 0) {
                gmailIcon = createIconView(gmailIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                gmailIcon = createShareIcon();
                gmailIcon.setImageDrawable(applicationIcon);
            }
            row1.addView(gmailIcon);
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.facebook.orca");
        if (applicationInfo != null && enabledShareApps.contains("7")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_messenger");
            if (drawableId != 0) {
                messengerIcon = createIconView(messengerIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                messengerIcon = createShareIcon();
                messengerIcon.setImageDrawable(applicationIcon);
            }
            // Three cells fit in a row, so count 3 or more means row1 is full; for example, with
            // contacts, whatsapp and email shown, count is 3 and this icon goes to row2.
            if (count > 2)
                row2.addView(messengerIcon);
            else
                row1.addView(messengerIcon);
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.facebook.katana");
        if (applicationInfo != null && enabledShareApps.contains("3")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_facebook");
            if (drawableId != 0) {
                facebookIcon = createIconView(facebookIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                facebookIcon = createShareIcon();
                facebookIcon.setImageDrawable(applicationIcon);
            }
            if (count > 2)
                row2.addView(facebookIcon);
            else
                row1.addView(facebookIcon);
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.twitter.android");
        if (applicationInfo != null && enabledShareApps.contains("4")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_twitter");
            if (drawableId != 0) {
                twitterIcon = createIconView(twitterIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                twitterIcon = createShareIcon();
                twitterIcon.setImageDrawable(applicationIcon);
            }
            if (count > 2)
                row2.addView(twitterIcon);
            else
                row1.addView(twitterIcon);
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.linkedin.android");
        if (applicationInfo != null && enabledShareApps.contains("5")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_linked_in");
            if (drawableId != 0) {
                linkedInIcon = createIconView(linkedInIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                linkedInIcon = createShareIcon();
                linkedInIcon.setImageDrawable(applicationIcon);
            }
            // LinkedIn can be the seventh icon at most, so when count exceeds 5 row2 is full and
            // it goes to row3.
            if (count > 5) {
                row3.addView(linkedInIcon);
            } else if (count > 2) {
                row2.addView(linkedInIcon);
            } else {
                row1.addView(linkedInIcon);
            }
            count++;
        }

        // Looking up the default SMS app needs KitKat, so on older versions the SMS icon is never
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String smsAppPackageName = Sms.getDefaultSmsPackage(context.getApplicationContext());
            applicationInfo = appHelper.getApplicationInfo(smsAppPackageName);
            if (applicationInfo != null && enabledShareApps.contains("14")) {
                Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
                int drawableId = resourceHelper.getDrawableId("ir_sms");
                if (drawableId != 0) {
                    smsIcon = createIconView(smsIcon, drawableId);
                } else {
                    Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                    smsIcon = createShareIcon();
                    smsIcon.setImageDrawable(applicationIcon);
                }
                if (count > 5) {
                    row3.addView(smsIcon);
                } else if (count > 2) {
                    row2.addView(smsIcon);
                } else {
                    row1.addView(smsIcon);
                }
                count++;
            }
        }

        applicationInfo = appHelper.getApplicationInfo("com.google.android.apps.plus");
        if (applicationInfo != null && enabledShareApps.contains("8")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_google_plus");
            if (drawableId != 0) {
                googlePlusIcon = createIconView(googlePlusIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                googlePlusIcon = createShareIcon();
                googlePlusIcon.setImageDrawable(applicationIcon);
            }
            if (count > 5) {
                row3.addView(googlePlusIcon);
            } else if (count > 2) {
                row2.addView(googlePlusIcon);
            } else {
                row1.addView(googlePlusIcon);
            }
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("com.pinterest");
        if (applicationInfo != null && enabledShareApps.contains("15")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_pinterest");
            if (drawableId != 0) {
                pinterestIcon = createIconView(pinterestIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                pinterestIcon = createShareIcon();
                pinterestIcon.setImageDrawable(applicationIcon);
            }
            // Pinterest and telegram come after up to nine other icons, so they are the only ones
            // that check row4.
            if (count > 8) {
                row4.addView(pinterestIcon);
            } else if (count > 5) {
                row3.addView(pinterestIcon);
            } else if (count > 2) {
                row2.addView(pinterestIcon);
            } else {
                row1.addView(pinterestIcon);
            }
            count++;
        }

        applicationInfo = appHelper.getApplicationInfo("org.telegram.messenger");
        if (applicationInfo != null && enabledShareApps.contains("17")) {
            Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "PackageName = " + applicationInfo.packageName, 0);
            int drawableId = resourceHelper.getDrawableId("ir_telegram");
            if (drawableId != 0) {
                telegramIcon = createIconView(telegramIcon, drawableId);
            } else {
                Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
                telegramIcon = createShareIcon();
                telegramIcon.setImageDrawable(applicationIcon);
            }
            if (count > 8) {
                row4.addView(telegramIcon);
            } else if (count > 5) {
                row3.addView(telegramIcon);
            } else if (count > 2) {
                row2.addView(telegramIcon);
            } else {
                row1.addView(telegramIcon);
            }
            count++;
        }

        // Pad the last row with invisible placeholders so icons stay aligned.
        if (count % 3 != 0) {

            // Padding fills the last partly used row up to three cells; with count 7, 7 % 3 is 1,
            // so two placeholders go into row3, and with count 11 one placeholder goes into row4.
            ImageView iView = createShareIcon();
            // INVISIBLE rather than GONE, so the placeholder still takes its weighted space and
            // the visible icons keep the same width and position as in a full row.
            iView.setVisibility(View.INVISIBLE);
            if (count < 3) {
                row1.addView(iView);
            } else if (count < 6) {
                row2.addView(iView);
            } else if (count < 9) {
                row3.addView(iView);
            } else if (count < 12) {
                row4.addView(iView);
            }

            // A remainder of 1 needs a second placeholder; a remainder of 2 needs only the first.
            if (count % 3 == 1) {
                iView = createShareIcon();
                iView.setVisibility(View.INVISIBLE);
                if (count < 3) {
                    row1.addView(iView);
                } else if (count < 6) {
                    row2.addView(iView);
                } else if (count < 9) {
                    row3.addView(iView);
                } else if (count < 12) {
                    row4.addView(iView);
                }
            }
        }

        // Listeners are attached only after every icon field has been set, because the posted
        // Runnable reads those fields.
        setShareClickListeners();
        return rootLayout;
    }

    /**
     * Reads the user fields, then takes the link and code for the current campaign from
     * userStats2, and replaces five placeholders in all four share texts; the four texts must be
     * non-null, because a NullPointerException there is not caught by the JSONException handler.
     */
    public void applyUserData(JSONObject userData) {

        try {
            // Overwrites the static userId that sendUserData later passes to ContactSync.
            userId = userData.getInt("userID");
            email = userData.getString("email");
            firstName = userData.getString("fname");
            referralCode = userData.getString("referral_code");
            // A missing userStats2, campaign entry or field fails only this inner block; the rest
            // of the method still runs and substitutes with whatever values are present.
            try {
                JSONObject userStats2 = userData.getJSONObject("userStats2");
                // Campaign entries are keyed by the id as a string; campaignId 7 looks up key 7,
                // and a campaignId of 0 looks up key 0.
                JSONObject campaignObject = userStats2.getJSONObject(campaignId + "");
                referralLink = campaignObject.getString("referral_link");
                uniqueCode = campaignObject.getString("unique_code");
                campaignObject.getString("referral_stats");
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "IR-SBVC", "Parameter missing in response from User Data.", 0);
                // finish() does not stop this method, so the placeholder substitution below still
                // runs after the host activity has been asked to close.
                resourceHelper.showErrorToast(false);
                ReferralSdk.failed = true;
                ReferralSdk.getActivity().finish();
            }

            // The literal string null is treated the same as a missing value, so the placeholder
            // is removed rather than filled with that word; for example, Use {unique code} becomes
            // Use AB12 when uniqueCode is AB12, or Use with a trailing space otherwise.
            if (uniqueCode != null && !uniqueCode.equals("null")) {
                inviteMailText = inviteMailText.replace("{unique code}", uniqueCode);
                shareSubject = shareSubject.replace("{unique code}", uniqueCode);
                popupShareText = popupShareText.replace("{unique code}", uniqueCode);
                whatsappText = whatsappText.replace("{unique code}", uniqueCode);
            } else {
                inviteMailText = inviteMailText.replace("{unique code}", "");
                shareSubject = shareSubject.replace("{unique code}", "");
                popupShareText = popupShareText.replace("{unique code}", "");
                whatsappText = whatsappText.replace("{unique code}", "");
            }

            if (referralLink != null && !referralLink.equals("null")) {
                inviteMailText = inviteMailText.replace("{referral link}", referralLink);
                shareSubject = shareSubject.replace("{referral link}", referralLink);
                popupShareText = popupShareText.replace("{referral link}", referralLink);
                whatsappText = whatsappText.replace("{referral link}", referralLink);
            } else {
                inviteMailText = inviteMailText.replace("{referral link}", "");
                shareSubject = shareSubject.replace("{referral link}", "");
                popupShareText = popupShareText.replace("{referral link}", "");
                whatsappText = whatsappText.replace("{referral link}", "");
            }

            if (referralCode != null && !referralCode.equals("null")) {
                inviteMailText = inviteMailText.replace("{referrer code}", referralCode);
                shareSubject = shareSubject.replace("{referrer code}", referralCode);
                popupShareText = popupShareText.replace("{referrer code}", referralCode);
                whatsappText = whatsappText.replace("{referrer code}", referralCode);
            } else {
                inviteMailText = inviteMailText.replace("{referrer code}", "");
                shareSubject = shareSubject.replace("{referrer code}", "");
                popupShareText = popupShareText.replace("{referrer code}", "");
                whatsappText = whatsappText.replace("{referrer code}", "");
            }

            if (firstName != null && !firstName.equals("null")) {
                inviteMailText = inviteMailText.replace("{customer name}", firstName);
                shareSubject = shareSubject.replace("{customer name}", firstName);
                popupShareText = popupShareText.replace("{customer name}", firstName);
                whatsappText = whatsappText.replace("{customer name}", firstName);
            } else {
                inviteMailText = inviteMailText.replace("{customer name}", "");
                shareSubject = shareSubject.replace("{customer name}", "");
                popupShareText = popupShareText.replace("{customer name}", "");
                whatsappText = whatsappText.replace("{customer name}", "");
            }

            if (email != null && !email.equals("null")) {
                inviteMailText = inviteMailText.replace("{customer email}", email);
                shareSubject = shareSubject.replace("{customer email}", email);
                popupShareText = popupShareText.replace("{customer email}", email);
                whatsappText = whatsappText.replace("{customer email}", email);
            } else {
                inviteMailText = inviteMailText.replace("{customer email}", "");
                shareSubject = shareSubject.replace("{customer email}", "");
                popupShareText = popupShareText.replace("{customer email}", "");
                whatsappText = whatsappText.replace("{customer email}", "");
            }

            // This combined message is replaced by each share click, which builds its own
            // shareMessage before sending.
            shareMessage = referralLink + " " + popupShareText;

        } catch (JSONException e) {
            // Finishes this activity, whereas the inner catch finishes the host activity from
            // ReferralSdk.
            Logger.log(Logger.LogLevel.ERROR, "IR-SBVC", "Error6 = " + e, 1);
            ReferralSdk.failed = true;
            finish();
        }

    }

    /**
     * Creates an empty square cell with the same margins, weight and size as createIconView; it is
     * used both for app-icon fallbacks and for the invisible padding cells.
     */
    public ImageView createShareIcon() {
        LinearLayout.LayoutParams params;
        ImageView iView = null;

        int margin = resourceHelper.dpToPx(8);
        iView = new ImageView(context);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(margin, margin, margin, margin);

        float scale = context.getResources().getDisplayMetrics().density;
        int dimension;
        if (scale >= 1 && scale < 1.5) {
            dimension = 48;
        } else if (scale >= 1.5 && scale < 2) {
            dimension = 72;
        } else if (scale >= 2.0 && scale < 2.5) {
            dimension = 96;
        } else if (scale >= 2.5 && scale < 3.0) {
            dimension = 120;
        } else if (scale >= 3 && scale < 3.5) {
            dimension = 144;
        } else if (scale >= 3.5 && scale < 4.0) {
            dimension = 168;
        } else if (scale >= 4 && scale < 4.5) {
            dimension = 192;
        } else {
            dimension = 72;
        }

        // The final size always comes from getIconSize, so every cell matches the custom-drawable
        // icons.
        dimension = getIconSize();
        params.width = dimension;
        params.height = dimension;
        iView.setLayoutParams(params);

        return iView;
    }

    /**
     * Maps screen density to a pixel size of 48 times the lower bound of its half-step bucket; for
     * example, density 2.625 falls in the 2.5 to 3.0 bucket and gives 120.
     */
    public int getIconSize() {

        int dimension;

        float scale = context.getResources().getDisplayMetrics().density;

        if (scale >= 1 && scale < 1.5) {
            dimension = 48;

        } else if (scale >= 1.5 && scale < 2) {
            dimension = 72;
        } else if (scale >= 2.0 && scale < 2.5) {
            dimension = 96;
        } else if (scale >= 2.5 && scale < 3.0) {
            dimension = 120;
        } else if (scale >= 3 && scale < 3.5) {
            dimension = 144;
        } else if (scale >= 3.5 && scale < 4.0) {
            dimension = 168;
        } else if (scale >= 4 && scale < 4.5) {
            dimension = 192;
        } else {
            // Densities below 1 or from 4.5 up fall through to 72.
            dimension = 72;
        }

        return dimension;

    }

    /**
     * Posts the listener setup to the main looper of context; each listener builds its message
     * only when tapped, so it sends whatever text applyUserData has filled in by then.
     */
    public void setShareClickListeners() {

        Handler handler = new Handler(context.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                if (whatsappIcon != null) {
                    whatsappIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                            whatsappIntent.setType("text/plain");
                            whatsappIntent.setPackage("com.whatsapp");
                            // Each channel appends its own r query tag to referralLink, so a link
                            // of L sent from this icon ends in L?r=wa.
                            shareMessage = whatsappText + "\n" + referralLink + "?r=wa";
                            whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(whatsappIntent, "Share via"));
                            Analytics.getInstance(context).track("watsapp");
                        }
                    });
                }

                if (gmailIcon != null) {
                    gmailIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent gmailIntent = new Intent(Intent.ACTION_SEND);
                            // The email channel sends inviteMailText unchanged as an HTML body,
                            // with no link or tag appended.
                            gmailIntent.setType("text/html");
                            gmailIntent.setPackage("com.google.android.gm");
                            gmailIntent.putExtra(Intent.EXTRA_TEXT, inviteMailText);
                            // The subject is added only when shareSubject is non-null;
                            // applyUserData would already have thrown on a null subject.
                            if (shareSubject != null)
                                gmailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                            context.startActivity(Intent.createChooser(gmailIntent, "Share via"));
                            Analytics.getInstance(context).track("email");
                        }
                    });
                }


                if (contactsIcon != null) {
                    contactsIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The contacts icon shares nothing directly; it starts the permission
                            // check and contact loading.
                            loadContacts();
                        }
                    });
                }

                if (messengerIcon != null) {
                    messengerIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent messengerIntent = new Intent(Intent.ACTION_SEND);
                            messengerIntent.setType("text/plain");
                            messengerIntent.setPackage("com.facebook.orca");
                            // This icon and facebookIcon append the same tag, so shares from the
                            // two cannot be told apart by the link.
                            shareMessage = popupShareText + "\n" + referralLink + "?r=fb";
                            messengerIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(messengerIntent, "Share via"));
                            Analytics.getInstance(context).track("fbMessage");
                        }
                    });
                }

                if (facebookIcon != null) {
                    facebookIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent fbIntent = new Intent(Intent.ACTION_SEND);
                            fbIntent.setType("text/plain");
                            fbIntent.setPackage("com.facebook.katana");
                            shareMessage = popupShareText + "\n" + referralLink + "?r=fb";
                            fbIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(fbIntent, "Share via"));
                            Analytics.getInstance(context).track("fbShare");
                        }
                    });
                }

                if (twitterIcon != null) {
                    twitterIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                            twitterIntent.setType("text/plain");
                            twitterIntent.setPackage("com.twitter.android");
                            shareMessage = popupShareText + "\n" + referralLink + "?r=tw";
                            twitterIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(twitterIntent, "Share via"));
                            Analytics.getInstance(context).track("tweet");
                        }
                    });
                }

                if (linkedInIcon != null) {
                    linkedInIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent linkedInIntent = new Intent(Intent.ACTION_SEND);
                            linkedInIntent.setType("text/plain");
                            linkedInIntent.setPackage("com.linkedin.android");
                            shareMessage = popupShareText + "\n" + referralLink + "?r=li";
                            linkedInIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(linkedInIntent, "Share via"));
                            Analytics.getInstance(context).track("linkedin");
                        }
                    });
                }

                if (googlePlusIcon != null) {
                    googlePlusIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent googlePlusIntent = new Intent(Intent.ACTION_SEND);
                            googlePlusIntent.setType("text/plain");
                            googlePlusIntent.setPackage("com.google.android.apps.plus");
                            // This channel appends no r tag to the link, only a trailing space.
                            shareMessage = popupShareText + "\n" + referralLink + " ";
                            googlePlusIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(googlePlusIntent, "Share via"));
                            Analytics.getInstance(context).track("gShare");
                        }
                    });
                }

                if (pinterestIcon != null) {
                    pinterestIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent pinterestIntent = new Intent(Intent.ACTION_SEND);
                            pinterestIntent.setType("text/plain");
                            pinterestIntent.setPackage("com.pinterest");
                            shareMessage = popupShareText + "\n" + referralLink + "?r=pi";
                            pinterestIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(pinterestIntent, "Share via"));
                            Analytics.getInstance(context).track("pinterest");
                        }
                    });
                }

                if (smsIcon != null) {
                    smsIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On versions before KitKat the tap does nothing, which matches
                            // buildShareView never creating this icon there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The default SMS app is looked up again at tap time, so a default
                                // changed after the grid was built is the one that gets targeted.
                                String smsAppPackageName = Sms.getDefaultSmsPackage(context.getApplicationContext());
                                Intent smsIntent = new Intent(Intent.ACTION_SEND);
                                smsIntent.setType("text/plain");
                                smsIntent.setPackage(smsAppPackageName);
                                shareMessage = popupShareText + "\n" + referralLink + "?r=sms ";
                                smsIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                context.startActivity(Intent.createChooser(smsIntent, "Share via"));
                                Analytics.getInstance(context).track("sms");
                            }
                        }
                    });
                }

                if (telegramIcon != null) {
                    telegramIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent tgIntent = new Intent(Intent.ACTION_SEND);
                            tgIntent.setType("text/plain");
                            tgIntent.setPackage("org.telegram.messenger");
                            // Telegram reuses whatsappText rather than popupShareText.
                            shareMessage = whatsappText + "\n" + referralLink + "?r=tl ";
                            tgIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            context.startActivity(Intent.createChooser(tgIntent, "Share via"));
                            Analytics.getInstance(context).track("telegram");
                        }
                    });
                }

            }
        };
        handler.post(r);
    }

    /**
     * Dismisses the shared loading dialog if it is still on screen, so it does not outlive this
     * activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only request code 1, the contacts request, is handled; results for other codes are
        // ignored.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This path starts ContactsLoader without showing a loading dialog, so
                    // loadingDialog still holds whatever an earlier loadContacts call left there,
                    // or null.
                    new ContactsLoader(context, contactSource);
                } else {
                    Logger.log(Logger.LogLevel.INFO, "IR-SBVC", "Contacts access permission denied by the user.", 1);
                }
            }
        }
    }
}
