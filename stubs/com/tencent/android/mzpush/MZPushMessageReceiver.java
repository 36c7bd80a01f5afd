package com.tencent.android.mzpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

/**
 * Stand-in of the receiver base for Meizu's push service: a registration's status
 * (EXTRA_REGISTER) or a tapped notification's message (EXTRA_CLICKED) reaches these callbacks.
 */
public class MZPushMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_REGISTER = "register";
    public static final String EXTRA_CLICKED = "clicked";

    /**
     * Only a registration status and a tapped notification are dispatched here; the message,
     * arrival, deletion, switch, subscription and unregister callbacks are never called, unlike
     * the real receiver, which calls them as those events arrive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Object status = intent.getSerializableExtra(EXTRA_REGISTER);
        if (status instanceof RegisterStatus) {
            onRegisterStatus(context, (RegisterStatus) status);
        }
        Object clicked = intent.getSerializableExtra(EXTRA_CLICKED);
        if (clicked instanceof MzPushMessage) {
            onNotificationClicked(context, (MzPushMessage) clicked);
        }
    }

    public void onMessage(Context context, String message) {
    }

    public void onMessage(Context context, String message, String platformExtra) {
    }

    public void onMessage(Context context, Intent intent) {
    }

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }

    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus status) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus status) {
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }

    public void onNotificationDeleted(Context context, MzPushMessage message) {
    }

    public void onNotifyMessageArrived(Context context, String message) {
    }

    public void onUnRegister(Context context, boolean success) {
    }
}
