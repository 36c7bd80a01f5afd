package com.tx.tpns;

import a.c.a.r;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.vivopush.VivoPushMessageReceiver;
import com.vivo.push.model.UPSNotificationMessage;

public class VIVOPushMessageReceiverImpl extends VivoPushMessageReceiver {

    public static String ext = "";

    // 通知点击回调
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg){
        ext = (String) msg.getParams().get("ext");
        JSONObject json = new JSONObject();
        json.put("ext",ext);
        json.put("type","onNotificationClickedResult");

        if (r.a().a != null){
            r.a().a.invokeAndKeepAlive(json);
        }
    }

    // 注册ID回调
    @Override
    public void onReceiveRegId(Context context, String regId) {
        r.a().j = regId;
        if (r.a().k != null){

            JSONObject json = new JSONObject();
            json.put("token",r.a().j);
            json.put("type","registerVIVO");

            r.a().k.invokeAndKeepAlive(json);
        }
    }

}
