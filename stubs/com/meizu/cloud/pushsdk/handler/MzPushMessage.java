package com.meizu.cloud.pushsdk.handler;

import java.io.Serializable;

/** Stand-in of a notification message of Meizu's push service. */
public class MzPushMessage implements Serializable {

    /**
     * No getters here, unlike Meizu's class; only toString shows these.
     */
    private final String title;
    private final String content;
    private final String selfDefineContentString;

    public MzPushMessage(String title, String content, String selfDefineContentString) {
        this.title = title;
        this.content = content;
        this.selfDefineContentString = selfDefineContentString;
    }

    @Override
    public String toString() {
        return "MzPushMessage{title='" + title + "', content='" + content + "', selfDefineContentString='" + selfDefineContentString + "'}";
    }
}
