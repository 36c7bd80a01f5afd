package com.tencent.android.tpush;

/** Stand-in: a notification the push client has shown. */
public class XGPushShowedResult extends XGPushMessage {
    public XGPushShowedResult(long msgId, String title, String content, String customContent, int pushChannel) {
        super(msgId, title, content, customContent, pushChannel);
    }
}
