/*
 * Hands the notification and the count to ShortcutBadger.applyNotification, which stores the count
 * on that notification object.
 */
package com.alvebex.badgenumber.library;

import android.app.Notification;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 小米桌面从通知读取角标数量
 */
public class BadgeNumberManagerXiaoMi {

    public static void setBadgeNumber(Notification notification, int number) {
        // 通知的 extraNotification.setMessageCount，ShortcutBadger 以反射设置，无需 Context
        ShortcutBadger.applyNotification(null, notification, number);
    }
}
