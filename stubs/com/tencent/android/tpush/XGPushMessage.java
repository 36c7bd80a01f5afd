package com.tencent.android.tpush;

import java.io.Serializable;

/** Stand-in: what the push client's messages to the app's receiver have in common. */
abstract class XGPushMessage implements Serializable {

    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;
    private final int pushChannel;

    XGPushMessage(long msgId, String title, String content, String customContent, int pushChannel) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
        this.pushChannel = pushChannel;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public int getPushChannel() {
        return pushChannel;
    }
}
