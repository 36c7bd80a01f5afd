package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.heytap.msp.push.HeytapPushManager;
import com.meizu.cloud.pushsdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import standin.PushServices;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Stand-in of the push client, doing the push service's work on the device: it gives this install
 * a device token, keeps the device's tags, accounts and attributes as the service would, shows
 * local notifications at their time and hands shown and tapped ones to the app's receiver.
 */
public class XGPushManager {

    static final String SERVICE = "tpns";
    public static final int ERROR_UNREGISTERED = -101;
    public static final int ERROR_NOTHING_GIVEN = -102;
    private static final String CHANNEL = "tpns_default";

    private static final Handler scheduled = new Handler(Looper.getMainLooper());
    private static final Object PENDING = new Object();
    private static final AtomicInteger ids = new AtomicInteger();
    private static XGPushNotifactionCallback notifactionCallback;

    public static class AccountInfo {
        public int accountType;
        public String account;

        public AccountInfo(int accountType, String account) {
            this.accountType = accountType;
            this.account = account;
        }
    }

    /**
     * The callback fires at once on the calling thread with a token made on the device, whereas
     * the real client answers later, once the push server has registered the device.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = PushServices.register(context, SERVICE);
        String channel = XGPushConfig.otherChannel(context);
        if ("xiaomi".equals(channel)) {
            MiPushClient.registerPush(context, XGPushConfig.get(context, "xiaomiAppId"), XGPushConfig.get(context, "xiaomiAppKey"));
        } else if ("meizu".equals(channel)) {
            PushManager.register(context, XGPushConfig.get(context, "meizuAppId"), XGPushConfig.get(context, "meizuAppKey"));
        } else if ("oppo".equals(channel)) {
            HeytapPushManager.register(context, XGPushConfig.get(context, "oppoAppId"), XGPushConfig.get(context, "oppoAppKey"), (code, id) -> { });
        }
        callback.onSuccess(token, 0);
    }

    public static void unregisterPush(Context context, XGIOperateCallback callback) {
        if (PushServices.registered(context, SERVICE) == null) {
            callback.onFail("unregisterPush", ERROR_UNREGISTERED, "not registered");
            return;
        }
        PushServices.unregister(context, SERVICE);
        callback.onSuccess(null, 0);
    }

    /** Changes the kept tags, accounts or attributes, then answers them as they now stand. */
    private static void update(Context context, String kind, String operateName, Collection<?> given,
                               Consumer<SharedPreferences.Editor> change, XGIOperateCallback callback) {
        if (PushServices.registered(context, SERVICE) == null) {
            callback.onFail(operateName, ERROR_UNREGISTERED, "no device token: registerPush first");
            return;
        }
        if (given != null && given.isEmpty()) {
            callback.onFail(operateName, ERROR_NOTHING_GIVEN, "nothing given to " + operateName);
            return;
        }
        // Tags, accounts and attributes are kept only in this app's preferences, one file per
        // kind, so none of them reaches a push server as they would with the real client.
        SharedPreferences kept = context.getSharedPreferences("standin.tpns." + kind, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = kept.edit();
        change.accept(editor);
        editor.commit();
        callback.onSuccess("tags".equals(kind) ? new TreeSet<>(kept.getAll().keySet()) : new TreeMap<>(kept.getAll()), 0);
    }

    public static void appendTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        update(context, "tags", operateName, tags, editor -> tags.forEach(tag -> editor.putBoolean(tag, true)), callback);
    }

    public static void clearAndAppendTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        update(context, "tags", operateName, tags, editor -> {
            editor.clear();
            tags.forEach(tag -> editor.putBoolean(tag, true));
        }, callback);
    }

    public static void delTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        update(context, "tags", operateName, tags, editor -> tags.forEach(editor::remove), callback);
    }

    public static void clearTags(Context context, String operateName, XGIOperateCallback callback) {
        update(context, "tags", operateName, null, SharedPreferences.Editor::clear, callback);
    }

    public static void upsertAccounts(Context context, List<AccountInfo> accounts, XGIOperateCallback callback) {
        update(context, "accounts", "upsertAccounts", accounts,
                editor -> accounts.forEach(info -> editor.putString(String.valueOf(info.accountType), info.account)), callback);
    }

    public static void delAccounts(Context context, Set<Integer> accountTypes, XGIOperateCallback callback) {
        update(context, "accounts", "delAccounts", accountTypes, editor -> accountTypes.forEach(type -> editor.remove(String.valueOf(type))), callback);
    }

    public static void clearAccounts(Context context, XGIOperateCallback callback) {
        update(context, "accounts", "clearAccounts", null, SharedPreferences.Editor::clear, callback);
    }

    public static void upsertAttributes(Context context, String operateName, Map<String, String> attributes, XGIOperateCallback callback) {
        update(context, "attributes", operateName, attributes.keySet(), editor -> attributes.forEach(editor::putString), callback);
    }

    public static void clearAndAppendAttributes(Context context, String operateName, Map<String, String> attributes, XGIOperateCallback callback) {
        update(context, "attributes", operateName, attributes.keySet(), editor -> {
            editor.clear();
            attributes.forEach(editor::putString);
        }, callback);
    }

    public static void delAttributes(Context context, String operateName, Set<String> keys, XGIOperateCallback callback) {
        update(context, "attributes", operateName, keys, editor -> keys.forEach(editor::remove), callback);
    }

    public static void clearAttributes(Context context, String operateName, XGIOperateCallback callback) {
        update(context, "attributes", operateName, null, SharedPreferences.Editor::clear, callback);
    }

    /** Shows the message at its date, hour and min, at once where that has passed or none is given. */
    public static long addLocalNotification(Context context, XGLocalMessage message) {
        int id = ids.incrementAndGet();
        Context app = context.getApplicationContext();
        Runnable show = () -> show(app, id, message);
        long delay = when(message) - System.currentTimeMillis();
        if (delay <= 0) {
            show.run();
        } else {
            scheduled.postAtTime(show, PENDING, SystemClock.uptimeMillis() + delay);
        }
        return id;
    }

    private static long when(XGLocalMessage message) {
        if (message.date == null && message.hour == null && message.min == null) {
            return 0;
        }
        Calendar at = Calendar.getInstance();
        if (message.date != null) {
            at.set(Integer.parseInt(message.date.substring(0, 4)), Integer.parseInt(message.date.substring(4, 6)) - 1,
                    Integer.parseInt(message.date.substring(6, 8)));
        }
        at.set(Calendar.HOUR_OF_DAY, message.hour == null ? 0 : Integer.parseInt(message.hour));
        at.set(Calendar.MINUTE, message.min == null ? 0 : Integer.parseInt(message.min));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    private static void show(Context context, int id, XGLocalMessage message) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent tapped = new Intent(XGPushBaseReceiver.ACTION).setPackage(context.getPackageName()).putExtra(XGPushBaseReceiver.EXTRA_MESSAGE,
                new XGPushClickedResult(id, message.title, message.content, null, 0, message.actionType));
        Notification notification = builder.setContentTitle(message.title).setContentText(message.content)
                .setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, tapped, PendingIntent.FLAG_UPDATE_CURRENT)).build();
        XGNotifaction notifaction = new XGNotifaction(context, notification, new XGPushShowedResult(id, message.title, message.content, null, 0));
        if (notifactionCallback != null) {
            notifactionCallback.handleNotify(notifaction);
        } else {
            notifaction.doNotify();
        }
    }

    /** Drops the local notifications not shown yet. */
    public static void clearLocalNotifications(Context context) {
        scheduled.removeCallbacksAndMessages(PENDING);
    }

    public static void cancelNotifaction(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }

    public static void cancelAllNotifaction(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    public static void createNotificationChannel(Context context, String channelId, String channelName, boolean enableVibration,
                                                 boolean enableLights, boolean enableSound, Uri soundUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(enableVibration);
        channel.enableLights(enableLights);
        if (!enableSound) {
            channel.setSound(null, null);
        } else if (soundUri != null) {
            channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** The hook each notification goes through before it is shown; null shows them as they are. */
    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }
}
