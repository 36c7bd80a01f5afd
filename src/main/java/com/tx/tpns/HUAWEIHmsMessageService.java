/*
 * Handles HMS push callbacks, of which only a new token is acted on. The token is saved to
 * PushState.huaweiToken and, when a Huawei callback exists, sent as a registerHUAWEI payload.
 */
package com.tx.tpns;

import a.c.a.PushState;

import com.alibaba.fastjson.JSONObject;
import com.huawei.android.hms.tpns.HWHmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HUAWEIHmsMessageService extends HWHmsMessageService {

    /**
     * Token errors are ignored, so no payload reaches the Huawei callback on failure.
     */
    @Override
    public void onTokenError(Exception exception) {
        // Token error
    }

    @Override
    public void onNewToken(String token) {
        PushState.getInstance().huaweiToken = token;
        if (PushState.getInstance().huaweiCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", PushState.getInstance().huaweiToken);
            jsonObject.put("type", "registerHUAWEI");
            PushState.getInstance().huaweiCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    /**
     * Message, send and delivery callbacks are left empty; received HMS messages are not forwarded
     * to PushState.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Message received
    }

    @Override
    public void onMessageSent(String id) {
        // Message sent.
    }

    @Override
    public void onMessageDelivered(String id, Exception exception) {
    }

    @Override
    public void onSendError(String id, Exception exception) {
        // Message send status exception.
    }
}
