package com.ixvora.ixvora;

/**
 * Events of the SDK's screens that the SDK keeps track of.
 */
public class ScreenEvents {

    /**
     * A screen's close button was tapped: the screen is marked closed for the SDK, as back does on
     * the share screen.
     */
    public static void onScreenClosed() {
        ReferralSdk.shareScreenClosed = true;
    }
}
