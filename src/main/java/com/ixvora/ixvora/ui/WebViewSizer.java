/*
 * Pre-draw listener that waits for a non-zero measured WebView height, then installs
 * HeightResetClient and removes itself. Returning false cancels each draw pass it sees.
 */
package com.ixvora.ixvora.ui;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

class WebViewSizer implements ViewTreeObserver.OnPreDrawListener {
    final WebView webView;

    WebViewSizer(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onPreDraw() {
        int height = this.webView.getMeasuredHeight();
        if (height != 0) {
            this.webView.setWebViewClient(new HeightResetClient(this));
            this.webView.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        return false;
    }
}
