package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import standin.PushServices;

/** Stand-in of a notification the push client is about to show; doNotify() shows it and tells the app's receiver. */
public class XGNotifaction {

    private final Context context;
    private final int id;
    private final Notification notification;
    private final String title;
    private final String content;
    private final String customContent;

    XGNotifaction(Context context, int id, Notification notification, String title, String content, String customContent) {
        this.context = context;
        this.id = id;
        this.notification = notification;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public boolean doNotify() {
        context.getSystemService(NotificationManager.class).notify(id, notification);
        PushServices.broadcast(context, XGPushBaseReceiver.ACTION, XGPushBaseReceiver.EXTRA_MESSAGE,
                new XGPushShowedResult(id, title, content, customContent, 0));
        return true;
    }
}
