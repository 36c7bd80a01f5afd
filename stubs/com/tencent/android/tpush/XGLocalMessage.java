package com.tencent.android.tpush;

/** Stand-in of a local notification: what to show, and when (date yyyyMMdd, hour, min). */
public class XGLocalMessage {

    int type = 1;
    String title = "";
    String content = "";
    String date;
    String hour;
    String min;
    /**
     * builderId, url, styleId and ringRaw are stored but never used when the notification is
     * shown, unlike the real client.
     */
    int builderId;
    int actionType;
    String url;
    int styleId;
    String ringRaw;

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setBuilderId(int builderId) {
        this.builderId = builderId;
    }

    public void setAction_type(int actionType) {
        this.actionType = actionType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStyle_id(int styleId) {
        this.styleId = styleId;
    }

    public void setRing_raw(String ringRaw) {
        this.ringRaw = ringRaw;
    }
}
