package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import me.leolin.shortcutbadger.ShortcutBadger;

import standin.PushServices;

/**
 * Stand-in of the push client's settings: debug, other push (the phone makers' channels) and the
 * makers' app ids and keys are kept; the badge is handed on to ShortcutBadger.
 */
public class XGPushConfig {

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("standin.tpns.config", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        settings(context).edit().putString(key, value).apply();
    }

    static String get(Context context, String key) {
        return settings(context).getString(key, null);
    }

    public static void enableDebug(Context context, boolean debug) {
        settings(context).edit().putBoolean("debug", debug).apply();
    }

    public static void enableOtherPush(Context context, boolean otherPush) {
        settings(context).edit().putBoolean("otherPush", otherPush).apply();
    }

    public static void setMiPushAppId(Context context, String appId) {
        put(context, "xiaomiAppId", appId);
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        put(context, "xiaomiAppKey", appKey);
    }

    public static void setMzPushAppId(Context context, String appId) {
        put(context, "meizuAppId", appId);
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        put(context, "meizuAppKey", appKey);
    }

    public static void setOppoPushAppId(Context context, String appId) {
        put(context, "oppoAppId", appId);
    }

    public static void setOppoPushAppKey(Context context, String appKey) {
        put(context, "oppoAppKey", appKey);
    }

    /** The phone maker's channel whose app id was set, while other push is on; else null. */
    static String otherChannel(Context context) {
        if (!settings(context).getBoolean("otherPush", false)) {
            return null;
        }
        if (PushServices.madeBy("xiaomi", "redmi")) {
            return get(context, "xiaomiAppId") == null ? null : "xiaomi";
        }
        if (PushServices.madeBy("meizu")) {
            return get(context, "meizuAppId") == null ? null : "meizu";
        }
        if (PushServices.madeBy("oppo", "realme", "oneplus")) {
            return get(context, "oppoAppId") == null ? null : "oppo";
        }
        return null;
    }

    /** The registration id of the maker's channel, once registerPush has registered it. */
    public static String getOtherPushToken(Context context) {
        String channel = otherChannel(context);
        return channel == null || PushServices.registered(context, XGPushManager.SERVICE) == null
                ? null : PushServices.registered(context, channel);
    }

    public static void setBadgeNum(Context context, int num) {
        ShortcutBadger.applyCount(context, num);
    }

    public static void resetBadgeNum(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
