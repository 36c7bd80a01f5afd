package com.tencent.android.vivopush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

/**
 * Stand-in of the receiver base for vivo's push service: a registration id (EXTRA_REG_ID) or a
 * tapped notification's message (EXTRA_CLICKED) reaches these callbacks.
 */
public abstract class VivoPushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_REG_ID = "regId";
    public static final String EXTRA_CLICKED = "clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_REG_ID)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        }
        Object clicked = intent.getSerializableExtra(EXTRA_CLICKED);
        if (clicked instanceof UPSNotificationMessage) {
            onNotificationMessageClicked(context, (UPSNotificationMessage) clicked);
        }
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
