package com.ixvora.ixvora.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences: ids, user details, flags, stats and the ir_custom_locale setting.
 */
public class PreferenceStore {
    public static final String NAME = "ir_sdk_preferences";
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
