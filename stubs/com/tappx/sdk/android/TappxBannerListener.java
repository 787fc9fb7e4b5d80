// Stand-in for the Tappx ad SDK's banner callbacks.
package com.tappx.sdk.android;

public interface TappxBannerListener {

    void onBannerLoaded(TappxBanner banner);

    void onBannerLoadFailed(TappxBanner banner, TappxAdError error);

    void onBannerClicked(TappxBanner banner);

    void onBannerExpanded(TappxBanner banner);

    void onBannerCollapsed(TappxBanner banner);
}
