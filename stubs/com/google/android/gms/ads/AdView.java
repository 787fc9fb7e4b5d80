// Stand-in for the Google Mobile Ads SDK's AdView: a plain empty view. No ad is requested or served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An empty body here; the Google Mobile Ads AdView fetches and shows an ad for the request.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
