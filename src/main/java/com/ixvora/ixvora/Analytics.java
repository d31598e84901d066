package com.ixvora.ixvora;

import android.content.Context;
import android.os.Bundle;

import com.ixvora.ixvora.api.InviteTracker;
import com.ixvora.ixvora.e.JsonFileReader;
import com.ixvora.ixvora.util.AppIdentity;

import org.json.JSONObject;

/**
 * Reports the share screen's invites for the cached user and the SDK's campaign.
 */
public class Analytics {
    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context);
    }

    /**
     * The user id comes from the user file that the share screen or the login screen wrote; without
     * it InviteTracker sends nothing.
     */
    public void track(String source) {
        int bid = new AppIdentity(context).getBrandId();
        JSONObject user = new JsonFileReader(context).readJson("ir_user_" + bid + ".txt");
        Bundle params = new Bundle();
        params.putString("source", source);
        params.putInt("userID", user != null ? user.optInt("userID") : 0);
        params.putInt("campaignID", ReferralSdk.getInstance(context).getCampaignId());
        new InviteTracker(context, params).trackInvite();
    }
}
