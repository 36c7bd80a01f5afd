/*
 * Meizu push receiver in which only two callbacks carry data. A registration status stores the
 * push id in PushState.meizuPushId and, with a Meizu callback set, reports it as a registerMEIZU
 * token. A notification click is reported as an onNotificationClickedResult payload to the open
 * listener or to PushState.keepClick. The other callbacks are empty or defer to the base receiver.
 */
package com.tx.tpns;

import a.c.a.PushState;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.tencent.android.mzpush.MZPushMessageReceiver;

public class MEIZUPushReceiver extends MZPushMessageReceiver {
    @Override  // 接收服务器推送的透传消息
    public void onMessage(Context context, String message) {

    }

    // 接收服务器推送的透传消息
    @Override
    public void onMessage(Context context, String message, String platformExtra) {

    }

    @Override
    public void onMessage(Context context, Intent intent) {
        intent.getExtras().toString();
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        // The notification builder is left as the base receiver configures it.
        super.onUpdateNotificationBuilder(pushNotificationBuilder);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override  // 调用 PushManager.register(context)方法后，会在此回调注册状态
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // The push id is copied from RegisterStatus as given and stored before the callback check,
        // so it is kept even when no Meizu callback is registered yet.
        PushState.getInstance().meizuPushId = registerStatus.getPushId();
        if (PushState.getInstance().meizuCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", PushState.getInstance().meizuPushId);
            jsonObject.put("type", "registerMEIZU");
            PushState.getInstance().meizuCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    @Override  // 调用 PushManager.unRegister(context)方法后，会在此回调反注册状态
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

    }

    @Override  // 调用PushManager.checkSubScribeAlias(Context)后,会在此回调状态
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    @Override  // 调用PushManager.checkSubTags(Context)后,会在此回调状态
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override  // 通知栏消息到达时触发
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // Arrival, deletion and notify-message events are left to the base receiver; none of them
        // reach PushState.
        super.onNotificationArrived(context, mzPushMessage);
    }


    @Override  // 接收服务器推来的通知栏消息，用户点击通知栏或通知栏上的按钮时触发
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // ext is the string form of the whole MzPushMessage rather than one field, so its layout
        // depends on MzPushMessage.toString.
        String ext = mzPushMessage.toString();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ext", ext);
        jsonObject.put("type", "onNotificationClickedResult");
        // With no open listener the payload goes to PushState.keepClick instead.
        if (PushState.getInstance().openListener != null) {
            PushState.getInstance().openListener.invokeAndKeepAlive(jsonObject);
        } else {
            PushState.getInstance().keepClick(jsonObject);
        }
    }


    @Override // 通知栏消息被删除时触发
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
        super.onNotificationDeleted(context, mzPushMessage);
    }

    @Override  // 接收透传消息时触发
    public void onNotifyMessageArrived(Context context, String message) {
        super.onNotifyMessageArrived(context, message);
    }

    @Override
    public void onUnRegister(Context context, boolean success) {

    }
}
