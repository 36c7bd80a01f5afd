package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.tencent.android.mipush.XMPushMessageReceiver;

import standin.PushServices;

import java.util.ArrayList;

/**
 * Stand-in of Xiaomi's push client: Xiaomi's push service, which lives on the phone, answers a
 * registration with a "register" command result to the app's receiver of ACTION: this install's
 * registration id, or a failure where no app id or key was given.
 */
public class MiPushClient {

    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    public static void registerPush(Context context, String appId, String appKey) {
        ArrayList<String> arguments = new ArrayList<>();
        boolean keys = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        if (keys) {
            arguments.add(PushServices.register(context, "xiaomi"));
        }
        PushServices.broadcast(context, ACTION, XMPushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage("register", arguments, keys ? 0 : 1));
    }
}
