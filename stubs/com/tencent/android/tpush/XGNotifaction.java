package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import standin.PushServices;

/** Stand-in of a notification the push client is about to show; doNotify() shows it and tells the app's receiver. */
public class XGNotifaction {

    private final Context context;
    private final Notification notification;
    private final XGPushShowedResult shown;

    XGNotifaction(Context context, Notification notification, XGPushShowedResult shown) {
        this.context = context;
        this.notification = notification;
        this.shown = shown;
    }

    public String getTitle() {
        return shown.getTitle();
    }

    public String getContent() {
        return shown.getContent();
    }

    public String getCustomContent() {
        return shown.getCustomContent();
    }

    public boolean doNotify() {
        context.getSystemService(NotificationManager.class).notify((int) shown.getMsgId(), notification);
        PushServices.broadcast(context, XGPushBaseReceiver.ACTION, XGPushBaseReceiver.EXTRA_MESSAGE, shown);
        return true;
    }
}
