package com.tx.tpns;

import a.c.a.r;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessagingService;

public class GoogleFCMMsgService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        r.a().e = token;
        if (r.a().v != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", r.a().e);
            jsonObject.put("type", "registerGoogle");
            r.a().v.invokeAndKeepAlive(jsonObject);
        }
    }
}
