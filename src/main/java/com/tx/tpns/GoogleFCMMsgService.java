/*
 * Receives a new FCM registration token and stores it in PushState.googleToken. When a Google
 * callback is registered, it reports the token as a JSON payload of type registerGoogle.
 */
package com.tx.tpns;

import a.c.a.PushState;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessagingService;

public class GoogleFCMMsgService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushState.getInstance().googleToken = token;
        if (PushState.getInstance().googleCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", PushState.getInstance().googleToken);
            jsonObject.put("type", "registerGoogle");
            PushState.getInstance().googleCallback.invokeAndKeepAlive(jsonObject);
        }
    }
}
