package com.heytap.msp.push;

import android.content.Context;

import standin.PushServices;

/**
 * Stand-in of OPPO's push client: OPPO's push service answers a registration through the callback
 * with this install's register id, or a failure where no app key or secret was given.
 */
public class HeytapPushManager {

    /** The stand-in needs no start-up. */
    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, PushCallback callback) {
        if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            callback.onRegister(-1, null);
        } else {
            callback.onRegister(0, PushServices.register(context, "oppo"));
        }
    }
}
