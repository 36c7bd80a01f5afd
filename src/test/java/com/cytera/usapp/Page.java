package com.cytera.usapp;

import a.c.a.PushState;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tx.tpns.VIVOPushMessageReceiverImpl;

import io.dcloud.PandoraEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the page's side of a module call, and a Huawei home launcher that keeps badges. */
public class Page {

    /** The module registered under name, created for a page as the host does. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) throws Exception {
        PandoraEntry activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        return (T) WXSDKEngine.createModule(name, new WXSDKInstance(activity));
    }

    /** Forgets the push module's state of earlier tests, as a new process starts with none. */
    public static void freshPush() throws IllegalAccessException {
        for (Field field : PushState.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.set(PushState.getInstance(), null);
            }
        }
        PushState.getInstance().pendingClicks.clear();
        PushState.screenOnPages.clear();
        VIVOPushMessageReceiverImpl.ext = "";
        XGPushManager.setNotifactionCallback(null);
    }

    /** Lets the main looper deliver what is posted to it (broadcasts, for one). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page callback that keeps what it is handed. */
    public static class Callback implements JSCallback {
        public final List<Object> data = new ArrayList<>();

        public void invoke(Object value) {
            data.add(value);
        }

        public void invokeAndKeepAlive(Object value) {
            data.add(value);
        }

        public Object last() {
            return data.isEmpty() ? null : data.get(data.size() - 1);
        }

        /** The last data handed, as the page's script sees it over the bridge. */
        public JSONObject json() {
            return JSON.parseObject(JSON.toJSONString(last()));
        }
    }

    /** Makes the device's home launcher Huawei's, whose badge provider keeps the last badge. */
    public static void huaweiLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.huawei.android.launcher";
        home.activityInfo.name = "com.huawei.android.launcher.Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        Robolectric.setupContentProvider(Badges.class, "com.huawei.android.launcher.settings");
        Badges.last = null;
    }

    /** Huawei's launcher badge provider: keeps the extras of the last change_badge call. */
    public static class Badges extends ContentProvider {
        public static Bundle last;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("change_badge".equals(method)) {
                last = extras;
            }
            return null;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
