package com.tencent.android.mipush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * Stand-in of the receiver base for Xiaomi's push service: a command result (EXTRA_COMMAND) or a
 * tapped notification's message (EXTRA_CLICKED) reaches these callbacks.
 */
public class XMPushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_CLICKED = "clicked";

    /**
     * Only command results and tapped messages are dispatched here; pass-through and arrived
     * messages never reach their callbacks, unlike the real receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
            if ("register".equals(((MiPushCommandMessage) command).getCommand())) {
                onReceiveRegisterResult(context, (MiPushCommandMessage) command);
            }
        }
        Object clicked = intent.getSerializableExtra(EXTRA_CLICKED);
        if (clicked instanceof MiPushMessage) {
            onNotificationMessageClicked(context, (MiPushMessage) clicked);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
