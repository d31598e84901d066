package com.ixvora.ixvora.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ixvora.ixvora.e.AppHelper;

/**
 * The host app's brand id and encoded brand id, from the meta-data of its manifest.
 */
public class AppIdentity {
    private int brandId;
    private String encodedBrandId;

    public AppIdentity(Context context) {
        ApplicationInfo info = new AppHelper(context).getApplicationInfo(context.getPackageName());
        if (info != null && info.metaData != null) {
            brandId = info.metaData.getInt("com.ixvora.sdk.bid");
            encodedBrandId = info.metaData.getString("com.ixvora.sdk.bid_e");
        }
    }

    /**
     * 0 when the meta-data is absent.
     */
    public int getBrandId() {
        return brandId;
    }

    /**
     * null when the meta-data is absent.
     */
    public String getEncodedBrandId() {
        return encodedBrandId;
    }
}
