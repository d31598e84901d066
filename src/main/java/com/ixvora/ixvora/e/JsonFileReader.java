/*
 * Reads a JSON object from a file in the app's private storage. It returns null, and logs the
 * error, when the file is missing, cannot be read or does not hold a valid JSON object.
 */
package com.ixvora.ixvora.e;

import android.content.Context;

import com.ixvora.ixvora.util.Logger;
import com.ixvora.ixvora.util.Logger.LogLevel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonFileReader {
    private Context context;

    public JsonFileReader(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on this instance, so two calls on the same reader never interleave. Separate
     * reader instances are not coordinated with each other.
     */
    synchronized public JSONObject readJson(String fileName) {
        JSONObject json = null;
        try {
            FileInputStream inputStream = context.openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder jsonStringBuilder = new StringBuilder();
                String readLine;
                // Lines are appended without their line breaks, so the text handed to JSONObject
                // is the whole file joined onto one line.
                while (((readLine = bufferedReader.readLine()) != null)) {
                    jsonStringBuilder.append(readLine);
                }
                inputStream.close();
                // Text whose top level is not a JSON object throws here, and the method returns
                // null.
                json = new JSONObject(jsonStringBuilder.toString());
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "IR-FU", "Error1 = " + e, 1);
        }
        return json;
    }
}
