/*
 * Handles vivo push events by reporting notification clicks to the JS open listener and storing
 * the vivo registration id in PushState. When a vivo register callback is stored, the id is also
 * answered through it.
 */
package com.tx.tpns;

import a.c.a.PushState;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.vivopush.VivoPushMessageReceiver;
import com.vivo.push.model.UPSNotificationMessage;

public class VIVOPushMessageReceiverImpl extends VivoPushMessageReceiver {

    /**
     * Holds the "ext" parameter of the most recent click and is shared across instances.
     */
    public static String ext = "";

    // 通知点击回调
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg){
        // If the message has no "ext" parameter, null is stored and sent.
        ext = msg.getParams().get("ext");
        JSONObject json = new JSONObject();
        json.put("ext",ext);
        json.put("type","onNotificationClickedResult");

        // With no open listener set, the click is not queued.
        if (PushState.getInstance().openListener != null){
            PushState.getInstance().openListener.invokeAndKeepAlive(json);
        }
    }

    // 注册ID回调
    @Override
    public void onReceiveRegId(Context context, String regId) {
        // The id is stored before answering, so getViVoPushToken can return it even when no
        // callback was set.
        PushState.getInstance().vivoRegId = regId;
        if (PushState.getInstance().vivoCallback != null){

            JSONObject json = new JSONObject();
            json.put("token",PushState.getInstance().vivoRegId);
            json.put("type","registerVIVO");

            PushState.getInstance().vivoCallback.invokeAndKeepAlive(json);
        }
    }

}
