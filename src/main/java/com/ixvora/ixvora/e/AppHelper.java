/*
 * Wraps a Context to look up installed package metadata and to write a string into a private app
 * file, recording each successful write as a boolean flag in the SharedPreferences passed in. Both
 * paths log their failures instead of throwing them.
 */
package com.ixvora.ixvora.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.Logger.LogLevel;

import java.io.OutputStreamWriter;

public class AppHelper {
    Context context;

    public AppHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the package cannot be found or the lookup throws, so callers must check
     * for null. GET_META_DATA makes the returned info carry the package's metaData bundle.
     */
    public ApplicationInfo getApplicationInfo(String packageName) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-U", packageName + " not available.\n" + e, 1);
        }
        return ai;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Writes jsonString to fileName in the app's private storage. MODE_PRIVATE replaces any
     * earlier content rather than appending to it.
     */
    public void writeFile(String jsonString, String fileName, String logTag, String type, SharedPreferences sharedPreferences) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(jsonString);
            outputStreamWriter.close();
            // The flag named by type is set to true only after the write and close succeed. Any
            // exception skips it, so the flag marks a completed write.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(type, true);
            editor.apply();
            Logger.log(LogLevel.INFO, logTag, "!!!!!!!File written!!!!!!", 0);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, logTag, "File write failed = " + e, 1);
        }
    }
}
