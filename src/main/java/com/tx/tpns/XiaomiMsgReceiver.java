package com.tx.tpns;

import a.c.a.r;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.mipush.XMPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

public class XiaomiMsgReceiver extends XMPushMessageReceiver {
    public String regId;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        String ext = (String) message.getExtra().get("ext");
        JSONObject json = new JSONObject();
        json.put("ext",ext);
        json.put("type","onNotificationClickedResult");
        if (r.a().a != null){
            r.a().a.invokeAndKeepAlive(json);
        } else {
            r.a().a(json);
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
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command) && message.getResultCode() == 0L) {
            regId = cmdArg;
        }

        r.a().l = regId;
        if (r.a().m != null){
            JSONObject json = new JSONObject();
            json.put("token",r.a().l);
            json.put("type","registerXiaomi");

            r.a().m.invokeAndKeepAlive(json);
        }
    }
}
