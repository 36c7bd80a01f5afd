package com.vivo.push;

import android.content.Context;

import com.tencent.android.vivopush.VivoPushMessageReceiver;

import standin.PushServices;

/**
 * Stand-in of vivo's push client: vivo's push service, which only vivo phones have, hands this
 * install's registration id to the app's receiver of ACTION.
 */
public class PushClient {

    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";

    private final Context context;

    private PushClient(Context context) {
        this.context = context;
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context.getApplicationContext());
    }

    public void initialize() {
        if (PushServices.madeBy("vivo")) {
            PushServices.broadcast(context, ACTION, VivoPushMessageReceiver.EXTRA_REG_ID, PushServices.register(context, "vivo"));
        }
    }

    public String getRegId() {
        return PushServices.registered(context, "vivo");
    }
}
