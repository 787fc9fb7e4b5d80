// Stand-in for the StartApp ad SDK: init does nothing. No ad is served.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    /**
     * An empty body here; the StartApp SDK initialises itself with the app ID.
     */
    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }
}
