// Stand-in for the Tappx ad SDK's error type, named by the banner callbacks.
package com.tappx.sdk.android;

public class TappxAdError {
}
