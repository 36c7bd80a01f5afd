/*
 * Sets the launcher badge for this package according to Build.MANUFACTURER. The first branch calls
 * change_badge on the launcher's badge content provider with the package, the launcher class and
 * the count. The maker named in the second condition gets nothing here. Every other maker gets a
 * BADGE_COUNT_UPDATE broadcast carrying the same three values.
 */
package com.alvebex.badgenumber.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * 按手机厂商设置桌面角标
 */
public class BadgeNumberManager {

    private static final String TAG = "BadgeNumberManager";

    private final Context mContext;

    private BadgeNumberManager(Context context) {
        mContext = context;
    }

    public static BadgeNumberManager from(Context context) {
        return new BadgeNumberManager(context);
    }

    /**
     * 设置角标数量，0 为清除
     */
    public void setBadgeNumber(int number) {
        String manufacturer = Build.MANUFACTURER;
        // With no launch intent, or one without a component, the class name sent is empty.
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        String launcherClass = launcher == null ? "" : launcher.getClassName();
        try {
            // The match ignores case, so an upper-case maker name also takes this branch.
            if (manufacturer.equalsIgnoreCase("Huawei") || manufacturer.equalsIgnoreCase("Honor")) {
                Bundle extras = new Bundle();
                extras.putString("package", mContext.getPackageName());
                extras.putString("class", launcherClass);
                extras.putInt("badgenumber", number);
                mContext.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extras);
            } else if (!manufacturer.equalsIgnoreCase("Xiaomi")) {
                // 小米的角标随通知设置，见 BadgeNumberManagerXiaoMi
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", number);
                intent.putExtra("badge_count_package_name", mContext.getPackageName());
                intent.putExtra("badge_count_class_name", launcherClass);
                mContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "launcher badge not set", e);
        }
    }
}
