// Stand-in for the Tappx ad SDK's interstitial: no ad is loaded or shown.
package com.tappx.sdk.android;

import android.content.Context;

public class TappxInterstitial {

    public TappxInterstitial(Context context, String appKey) {
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
    }

    /**
     * Loads nothing here, so auto-show never shows anything; the Tappx interstitial fetches an ad.
     */
    public void loadAd() {
    }
}
