package com.meizu.cloud.pushsdk;

import android.content.Context;

import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.tencent.android.mzpush.MZPushMessageReceiver;

import standin.PushServices;

/**
 * Stand-in of Meizu's push client: Meizu's push service answers a registration with a
 * RegisterStatus to the app's receiver of ACTION: this install's push id, or a failure where no
 * app id or key was given.
 */
public class PushManager {

    public static final String ACTION = "com.meizu.flyme.push.intent.MESSAGE";

    public static void register(Context context, String appId, String appKey) {
        boolean keys = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        RegisterStatus status = keys ? new RegisterStatus("200", PushServices.register(context, "meizu")) : new RegisterStatus("-1", null);
        PushServices.broadcast(context, ACTION, MZPushMessageReceiver.EXTRA_REGISTER, status);
    }
}
