/*
 * When a page finishes loading, sets the sized WebView's layout height back to WRAP_CONTENT and
 * requests a new layout pass.
 */
package com.ixvora.ixvora.ui;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HeightResetClient extends WebViewClient {
    final WebViewSizer sizer;

    HeightResetClient(WebViewSizer sizer) {
        this.sizer = sizer;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.sizer.webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.sizer.webView.requestLayout();
    }
}
