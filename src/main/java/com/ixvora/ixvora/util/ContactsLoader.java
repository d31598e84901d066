package com.ixvora.ixvora.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixvora.ixvora.listeners.Marker;
import com.ixvora.ixvora.ui.ReferralShareFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the device's contacts (name and phone number) off the main thread as soon as it is built,
 * and hands them, as {"contacts": [{"name", "number"}]}, to the share fragment on the main thread.
 */
public class ContactsLoader {

    public ContactsLoader(final Context context, final Marker receiver) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject contacts = new JSONObject();
                JSONArray list = new JSONArray();
                String[] projection = {Phone.DISPLAY_NAME, Phone.NUMBER};
                try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        list.put(new JSONObject().put("name", cursor.getString(0)).put("number", cursor.getString(1)));
                    }
                    contacts.put("contacts", list);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "IR-CL", "Contacts read failed = " + e, 1);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ((ReferralShareFragment) receiver).sendUserData(contacts);
                    }
                });
            }
        }).start();
    }
}
