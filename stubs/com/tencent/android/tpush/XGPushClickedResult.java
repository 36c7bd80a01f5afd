package com.tencent.android.tpush;

/** Stand-in: a notification of the push client's that was tapped. */
public class XGPushClickedResult extends XGPushMessage {

    private final long actionType;

    public XGPushClickedResult(long msgId, String title, String content, String customContent, int pushChannel, long actionType) {
        super(msgId, title, content, customContent, pushChannel);
        this.actionType = actionType;
    }

    public long getActionType() {
        return actionType;
    }
}
