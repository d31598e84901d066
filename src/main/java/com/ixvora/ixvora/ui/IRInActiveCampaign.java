/*
 * Shows the HTML message for a campaign whose ID arrives in the launching intent, or shows an
 * error toast and closes when there is nothing to show. onCreate builds a vertical container, an
 * optional action bar, a background chosen from resources and a spinner, then starts a worker
 * thread that asks CampaignDetailsFetcher for the text. The callback moves back to the main
 * thread, where showHtml renders the text in a WebView inside a scroll view, and the page-finished
 * event hides the spinner. container, progressBar and resourceHelper are all set in onCreate
 * before the fetch starts, and the callbacks rely on them.
 */
package com.ixvora.ixvora.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.ixvora.ixvora.listeners.BitmapCallback;
import com.ixvora.ixvora.api.CampaignDetailsFetcher;
import com.ixvora.ixvora.util.ImageLoadTask;
import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.Logger.LogLevel;
import com.ixvora.ixvora.e.ResourceHelper;

public class IRInActiveCampaign extends Activity {
    /**
     * Root view. The action bar, the spinner and the content are stacked in it in that order.
     */
    private LinearLayout container;
    /**
     * Stays visible until the page finishes loading or an error path hides it.
     */
    private ProgressBar progressBar;
    private ResourceHelper resourceHelper;

    /**
     * Reads the campaign ID and starts the fetch on a new thread. Every view change made from here
     * is posted back to the main looper.
     */
    private void fetchCampaign() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int campaignID = 0;
                try {
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        // Bundle.getInt returns 0 for an absent key, so 0 means no campaign ID was
                        // supplied.
                        campaignID = getIntent().getExtras().getInt("campaignID");
                    }
                } catch (Exception e) {
                    Logger.log(LogLevel.ERROR, "IR-IAC", "Error1 = " + e, 1);
                }
                Logger.log(LogLevel.INFO, "IR-IAC", "CampaignID is " + campaignID + " for Inactive Campaign.", 0);
                try {
                    if (campaignID != 0) {
                        // The callback posts its work to the main looper before it touches views
                        // or shows the toast.
                        CampaignDetailsFetcher.getInstance(IRInActiveCampaign.this).fetchInactiveText(campaignID, new CampaignDetailsFetcher.InactiveTextCallback() {
                            @Override
                            public void onTextReceived(final String text) {

                                Handler mainThread = new Handler(Looper.getMainLooper());
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null, empty and the literal text "null" all count as no
                                        // message. In that case the spinner is hidden, the toast
                                        // is shown with false because this already runs on the
                                        // main thread, and the activity closes.
                                        if (text != null && !text.isEmpty() && !text.equals("null")) {
                                            showHtml(text);
                                        } else {
                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                            resourceHelper.showErrorToast(false);
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    } else if (campaignID == 0) {
                        // This runs on the worker thread, so the view change and the toast must
                        // be posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                            }
                        });
                        resourceHelper.showErrorToast(true);
                        finish();
                    }
                } catch (Exception e) {
                    // Any exception while starting the fetch takes the same exit as a missing ID.
                    Logger.log(LogLevel.ERROR, "IR-IAC", "Error2 = " + e, 0);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                        }
                    });
                    resourceHelper.showErrorToast(true);
                    finish();
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a scroll view holding a vertical, horizontally centered layout that contains the
     * WebView, and appends it to container below the spinner.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showHtml(String html) {
        try {
            ScrollView scrollView = new ScrollView(this);
            container.addView(scrollView);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            scrollView.addView(linearLayout);

            WebView webView = new WebView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(layoutParams);
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView.getSettings();
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setLoadWithOverviewMode(true);
            // JavaScript is enabled so that scripts inside the campaign HTML run.
            webSettings.setJavaScriptEnabled(true);

            // Enable caching
            webSettings.setAppCacheEnabled(true);

            // Uses hardware layers from KitKat onward and software layers on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // The HTML is loaded as inline UTF-8 data with no base URL.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            linearLayout.addView(webView);

            // Hiding the spinner when the page finishes leaves the WebView as the visible content.
            // The visibility check means repeated finish events change nothing.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the view hides the spinner, shows the error toast and
            // closes the activity.
            Logger.log(LogLevel.ERROR, "IR-IAC", "Error3 = " + e, 0);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            resourceHelper.showErrorToast(true);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the platform action bar. A custom bar from ActionBarBuilder may be added in its
        // place below.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        container = new LinearLayout(this);

        resourceHelper = new ResourceHelper(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(linearParams);
        container.setOrientation(LinearLayout.VERTICAL);
        // ir_showActionbarOnScreen defaults to 1, so the custom bar is shown unless the resource
        // holds some other value.
        boolean show_action_bar = resourceHelper.getIntegerResource("ir_showActionbarOnScreen", 1) == 1;
        if (show_action_bar) {
            container.addView(new ActionBarBuilder(this).createActionBar());
            container.setFitsSystemWindows(true);
        }

        // The ir_screenBackgroundImg string selects the background. The cases are tried in this
        // order: image file name, drawable name, rgba(...) colour, #RRGGBB colour, and finally the
        // ir_share_screen_background_color fallback.
        int backgroundImageResourceId = resourceHelper.getStringId("ir_screenBackgroundImg");
        if (backgroundImageResourceId != 0) {
            String backgroundImageFileName = getString(backgroundImageResourceId);
            int imageFileResourceId = resourceHelper.getDrawableId(backgroundImageFileName);
            // An image file extension takes priority over a drawable of the same name. For
            // example, "bg.png" goes to ImageLoadTask, whose callback sets the bitmap as the
            // background.
            if (backgroundImageFileName.endsWith(".jpg") || backgroundImageFileName.endsWith(".png") || backgroundImageFileName.endsWith(".jpeg") || backgroundImageFileName.endsWith(".gif")) {
                ImageLoadTask imageLoadTask = new ImageLoadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        container.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                });
                imageLoadTask.execute(backgroundImageFileName);

            } else if (imageFileResourceId != 0) {
                Drawable backgroundImage = getResources().getDrawable(imageFileResourceId);
                container.setBackgroundDrawable(backgroundImage);
            } else {
                if (backgroundImageFileName.startsWith("rgba(")) {
                    // parseRgbaColor returns alpha first, which matches the argument order of
                    // Color.argb.
                    int[] rgba = resourceHelper.parseRgbaColor(backgroundImageFileName);
                    int alpha = rgba[0];
                    int red = rgba[1];
                    int green = rgba[2];
                    int blue = rgba[3];
                    int color = Color.argb(alpha, red, green, blue);
                    Drawable colorDrawable = new ColorDrawable(color);
                    container.setBackground(colorDrawable);
                } else if (backgroundImageFileName.startsWith("#")) {
                    // Only seven-character codes such as "#1A2B3C" are used. Codes like
                    // "#FF1A2B3C" or "#FFF" are logged and fall back to the configured colour.
                    if (backgroundImageFileName.length() == 7) {
                        Drawable backgroundDrawable = new ColorDrawable(Color.parseColor(backgroundImageFileName));
                        container.setBackgroundDrawable(backgroundDrawable);
                    } else {
                        Logger.log(LogLevel.ERROR, "IR-IAC", "**Color Code Warning** Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                        container.setBackgroundColor(resourceHelper.getColorResource("ir_share_screen_background_color", "#ffffff"));
                    }
                } else {
                    container.setBackgroundColor(resourceHelper.getColorResource("ir_share_screen_background_color", "#ffffff"));
                }
            }
        } else {
            // Without the string resource, the background is the configured colour, which defaults
            // to white.
            container.setBackgroundColor(resourceHelper.getColorResource("ir_share_screen_background_color", "#ffffff"));
        }
        setContentView(container);
        // The spinner is added after any action bar, so it sits below the bar. The fetch starts
        // only once the spinner exists, so the callbacks can hide it.
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        container.addView(progressBar);
        fetchCampaign();
    }
}
