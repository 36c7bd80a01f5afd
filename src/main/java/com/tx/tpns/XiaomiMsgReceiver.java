/*
 * Handles Xiaomi push events. Clicks go to the JS open listener or, when none is set, are queued
 * in PushState for replay when a listener is registered. Registration results set the Xiaomi regId
 * in PushState and are answered through the stored register callback.
 */
package com.tx.tpns;

import a.c.a.PushState;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.mipush.XMPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

public class XiaomiMsgReceiver extends XMPushMessageReceiver {
    /**
     * Per-instance field: it stays null unless a successful register result arrives on this same
     * receiver object.
     */
    public String regId;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // The "ext" extra is forwarded, or null if the message lacks it.
        String ext = message.getExtra().get("ext");
        JSONObject json = new JSONObject();
        json.put("ext",ext);
        json.put("type","onNotificationClickedResult");
        if (PushState.getInstance().openListener != null){
            PushState.getInstance().openListener.invokeAndKeepAlive(json);
        } else {
            // keepClick queues the click; addOpenNotificationListener replays and clears that
            // queue.
            PushState.getInstance().keepClick(json);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument carries the regId when one is present.
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command) && message.getResultCode() == 0L) {
            // Only a "register" command with result code 0 updates regId.
            regId = cmdArg;
        }

        // The value is published and reported even when the command failed, in which case regId
        // keeps its previous value, which is null for a fresh receiver.
        PushState.getInstance().xiaomiRegId = regId;
        if (PushState.getInstance().xiaomiCallback != null){
            JSONObject json = new JSONObject();
            json.put("token",PushState.getInstance().xiaomiRegId);
            json.put("type","registerXiaomi");

            PushState.getInstance().xiaomiCallback.invokeAndKeepAlive(json);
        }
    }
}
