package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import com.ixvora.ixvora.e.JsonFileReader;
import com.ixvora.ixvora.ui.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferralSdkTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.device("sdk-device");
        ReferralSdk.failed = false;
    }

    @Test
    public void startStoresTheIdsAndWritesTheWidgetFile() throws Exception {
        ReferralSdk.getInstance(app);

        SharedPreferences preferences = Host.preferences();
        assertEquals(1001, preferences.getInt("bid", 0));
        assertEquals("k7Qx2pLm", preferences.getString("bid_e", null));
        assertEquals("sdk-device", preferences.getString("android_id", null));
        Host.waitUntil("the widget file", () -> preferences.getBoolean("WidgetFileWritten", false));
        JSONObject widget = new JsonFileReader(app).readJson("ir_widget_1001.txt");
        assertEquals(101, widget.getInt("default_campaign"));
        JSONArray campaigns = widget.getJSONArray("campaigns");
        assertEquals(3, campaigns.length());
        assertEquals(102, campaigns.getJSONObject(1).getInt("campaignID"));
        assertFalse(ReferralSdk.failed);
    }

    @Test
    public void wrongEncodedBrandIdWritesNothing() {
        Host.encodedBrandId("not-the-brands");

        ReferralSdk.getInstance(app);

        Host.waitUntil("the failed start", () -> ReferralSdk.failed);
        assertFalse(Host.preferences().getBoolean("WidgetFileWritten", false));
        assertFalse(app.getFileStreamPath("ir_widget_1001.txt").exists());
    }
}
