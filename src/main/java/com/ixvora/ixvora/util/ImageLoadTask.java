package com.ixvora.ixvora.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ixvora.ixvora.listeners.BitmapCallback;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL in the background and hands the bitmap to the callback on
 * the main thread. A failed download is logged and the callback is not called.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final BitmapCallback callback;

    public ImageLoadTask(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "IR-ILT", "Image download failed = " + e, 1);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            callback.onBitmapReady(bitmap);
        }
    }
}
