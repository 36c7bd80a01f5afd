package com.huawei.hms.push;

import android.content.Context;

import standin.PushServices;

/**
 * Stand-in of Huawei's push client: with auto-init on, Huawei's push service (HMS Core, which only
 * Huawei and Honor phones have) hands this install's token to the app's service for ACTION, or a
 * token error elsewhere.
 */
public class HmsMessaging {

    public static final String ACTION = "com.huawei.push.action.MESSAGING_EVENT";

    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context;
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context.getApplicationContext());
    }

    public void setAutoInitEnabled(boolean enable) {
        if (!enable) {
            return;
        }
        if (PushServices.madeBy("huawei", "honor")) {
            PushServices.startService(context, ACTION, "token", PushServices.register(context, "huawei"));
        } else {
            PushServices.startService(context, ACTION, "error", "HMS Core is not on this phone");
        }
    }
}
