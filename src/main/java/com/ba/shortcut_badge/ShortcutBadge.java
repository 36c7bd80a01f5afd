/*
 * Controls the launcher badge for uni-app scripts through ShortcutBadger. It keeps the last
 * applied count in shared preferences under one key, in the file named after the package.
 * applyCount uses a given count or the stored count plus one, and clearCount stores zero and
 * removes the badge.
 */
package com.ba.shortcut_badge;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 桌面图标角标控制
 */
public class ShortcutBadge extends UniModule {

    /**
     * 角标显示
     * 未指定数字时角标加1
     *
     * @param options=
     *               {
     *               badgeCount, 角标数字
     *               }
     */
    @UniJSMethod(uiThread = true)
    public void applyCount(JSONObject options) {
        int badgeCount;
        // With no badgeCount key, the stored value goes up by one: a stored 4 gives 5, and with
        // nothing stored the default 0 gives 1.
        if (options != null && options.containsKey("badgeCount")) {
            badgeCount = options.getInteger("badgeCount");
        } else {
            badgeCount = getBadgeCount() + 1;
        }
        // 持久化角标数字
        putBadgeCount(badgeCount);
        // 执行更新
        ShortcutBadger.applyCount(mUniSDKInstance.getContext(), badgeCount);
    }

    /**
     * 角标清理
     */
    @UniJSMethod(uiThread = true)
    public void clearCount() {
        // 持久化角标数字
        putBadgeCount(0);
        // 执行更新
        ShortcutBadger.removeCount(mUniSDKInstance.getContext());
    }


    /**
     * 持久化角标数字
     */
    public void putBadgeCount(int count) {
        // The empty file name makes SharedPreferencesUtil use the package name.
        SharedPreferencesUtil.putInt(mUniSDKInstance.getContext(), "", "uni_shortcut_badge_count", count);
    }

    /**
     * 获取持久化的角标数字
     */
    public int getBadgeCount() {
        return SharedPreferencesUtil.getInt(mUniSDKInstance.getContext(), "", "uni_shortcut_badge_count", 0);
    }
}
