package com.tencent.android.tpush;

/** Stand-in: a message the push client hands to the app without showing it. */
public class XGPushTextMessage extends XGPushMessage {
    public XGPushTextMessage(String title, String content, String customContent, int pushChannel) {
        super(0, title, content, customContent, pushChannel);
    }
}
