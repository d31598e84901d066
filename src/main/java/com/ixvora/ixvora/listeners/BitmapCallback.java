package com.ixvora.ixvora.listeners;

import android.graphics.Bitmap;

/**
 * Hands back a Bitmap once it has been produced.
 */
public interface BitmapCallback {
    void onBitmapReady(Bitmap icon);
}
