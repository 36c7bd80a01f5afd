/*
 * Exposes launcher-badge and notification calls to the JavaScript side, with each bridge method
 * run on the UI thread. Every method shares the in-memory counter msgCount. setBadge overwrites
 * it, cleanBadge sets it to zero, and setPush posts a notification, raises the counter by one and
 * shows it as the badge. The counter lives only in this module instance, so a new instance starts
 * again from zero.
 */
package com.alvebex.badgenumber.module;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.alvebex.badgenumber.library.BadgeNumberManager;
import com.alvebex.badgenumber.library.BadgeNumberManagerXiaoMi;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class BadgeModule extends WXModule {

    String TAG = "Sample-BadgeModule";

    /**
     * Running badge value. For example, setBadge(3) followed by two setPush calls leaves it at 5,
     * and the badge shows 5.
     */
    int msgCount = 0;

    /**
     * 设置桌面角标数量
     *
     * @param badgeCount
     */
    @JSMethod(uiThread = true)
    public void setBadge(int badgeCount) {
        Log.e(TAG, "testAsyncFunc--" + badgeCount);
        // 消息数量记为所设的角标数
        msgCount = badgeCount;
        // Applies the argument directly. The assignment above makes later setPush increments
        // continue from this value.
        BadgeNumberManager.from(mWXSDKInstance.getUIContext()).setBadgeNumber(badgeCount);
    }

    /**
     * 清除角标
     */
    @JSMethod(uiThread = true)
    public void cleanBadge() {
        msgCount = 0;
        BadgeNumberManager.from(mWXSDKInstance.getUIContext()).setBadgeNumber(0);
    }

    /**
     * 获取手机厂商
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void getManufacturer(JSCallback callback) {
        // Hands the platform's manufacturer string to the script unchanged.
        callback.invoke(Build.MANUFACTURER);
    }

    @JSMethod(uiThread = true)
    public void setPush(JSONObject params) {
        // java接收json数据
        System.out.println(params.getString("title"));
        System.out.println(params.getString("content"));
        // Only the title and content keys are read, and params must not be null. A missing key
        // gives null, which then goes into the notification text.
        setBadgeNumber(params.getString("title"), params.getString("content"));
    }

    private void setBadgeNumber(String title, String content) {
        NotificationManager mgr = (NotificationManager) this.mWXSDKInstance.getUIContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent targets the UI context's own class, so tapping the notification opens that
        // same screen.
        Intent newIntent = new Intent(this.mWXSDKInstance.getUIContext(), this.mWXSDKInstance.getUIContext().getClass());
        PendingIntent mainIntent = PendingIntent.getActivity(this.mWXSDKInstance.getUIContext(), 0, newIntent, 0);
        Notification mainNotification = null;
        // 8.0 及以上需要通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on, a notification needs a channel. Creating a channel whose id
            // already exists only updates it, so this runs on every push without adding channels.
            NotificationChannel channel = new NotificationChannel("my_channel_01", "我是渠道名字", NotificationManager.IMPORTANCE_LOW);
            Log.i(TAG, channel.toString());
            mgr.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this.mWXSDKInstance.getUIContext());
            mainNotification = builder.setTicker(title)
                    .setChannelId("my_channel_01")
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true).setContentIntent(mainIntent)
                    .setDefaults(Notification.DEFAULT_ALL).setSmallIcon(this.mWXSDKInstance.getUIContext().getApplicationInfo().icon)
                    .build();

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mWXSDKInstance.getUIContext());
            mainNotification = builder.setTicker(title)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true).setContentIntent(mainIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(this.mWXSDKInstance.getUIContext().getApplicationInfo().icon).setOngoing(true)
                    .build();
        }

        // Counts one more message per push, for example from 2 to 3, before the badge is applied.
        msgCount += 1;

        // For the manufacturer matched here, the count is attached to the notification object
        // instead of being set through the generic manager. That is why this step must come before
        // notify below.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            BadgeNumberManager.from(this.mWXSDKInstance.getUIContext()).setBadgeNumber(msgCount);
        } else {
            BadgeNumberManagerXiaoMi.setBadgeNumber(mainNotification, msgCount);
        }

        // A fixed id makes each push replace the previous notification, while the badge count
        // keeps rising.
        int nMainNotifyId = 1000;//通知的标识
        mgr.notify(nMainNotifyId, mainNotification);


    }

}
