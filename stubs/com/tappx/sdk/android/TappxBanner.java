// Stand-in for the Tappx ad SDK's banner: a plain empty view. No ad is served.
package com.tappx.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TappxBanner extends View {

    public TappxBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is dropped, so no callback ever fires; the Tappx banner reports loads, failures
     * and clicks to it.
     */
    public void setListener(TappxBannerListener listener) {
    }

    public void setRefreshTimeSeconds(int seconds) {
    }

    public void destroy() {
    }
}
