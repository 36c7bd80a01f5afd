/*
 * Static helpers that write, read, remove or clear values in a private SharedPreferences file,
 * opening it by name on each call. A null or empty sharedName falls back to the package name as
 * the file name.
 */
package com.ba.shortcut_badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Desc: SharedPreferences封装工具
 */
public class SharedPreferencesUtil {

    // 保存int类型数据的方法
    public static void putInt(Context context, String sharedName, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(TextUtils.isEmpty(sharedName) ? context.getPackageName() : sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is already stored when putInt returns.
        editor.commit();
    }

    // 读取int类型数据的方法
    public static int getInt(Context context, String sharedName, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(TextUtils.isEmpty(sharedName) ? context.getPackageName() : sharedName, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent.
        return pref.getInt(key, defaultValue);
    }

    public static void clear(Context context, String sharedName) {
        SharedPreferences pref = context.getSharedPreferences(TextUtils.isEmpty(sharedName) ? context.getPackageName() : sharedName, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    public static void remove(Context context, String sharedName, String key) {
        SharedPreferences pref = context.getSharedPreferences(TextUtils.isEmpty(sharedName) ? context.getPackageName() : sharedName, Context.MODE_PRIVATE);
        pref.edit().remove(key).commit();
    }
}
