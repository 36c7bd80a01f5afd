package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in of the push client's receiver base: the client hands each shown, tapped or text message
 * to the app's receiver declared for ACTION, and the receiver gets it through these callbacks.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.tencent.android.tpush.action.MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Only shown, tapped and text messages are dispatched; the register, tag, account and
     * attribute result callbacks are never called by this stub, whereas the real client reports
     * those results to the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof XGPushShowedResult) {
            onNotificationShowedResult(context, (XGPushShowedResult) message);
        } else if (message instanceof XGPushClickedResult) {
            onNotificationClickedResult(context, (XGPushClickedResult) message);
        } else if (message instanceof XGPushTextMessage) {
            onTextMessage(context, (XGPushTextMessage) message);
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onQueryTagsResult(Context context, int errorCode, String tags, String msg);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attributeKey);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attributeKey);
}
