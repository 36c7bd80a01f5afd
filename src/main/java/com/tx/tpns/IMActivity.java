/*
 * Handles a notification click across vendor channels after making the status bar transparent. It
 * looks for the custom ext data in the launch intent, in a value left by the VIVO receiver, in a
 * Xiaomi MiPushMessage or in an Oppo entity extra. Any result is reported as an
 * onNotificationClickedResult payload to PushState's open listener or to keepClick. It then always
 * starts io.dcloud.PandoraEntry and finishes.
 */
package com.tx.tpns;

import a.b.a.b.a.PhoneMaker;
import a.c.a.PushState;
import a.c.a.TpnsLog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Map;
import java.util.Set;

/**
 * 处理通知栏的点击事件
 */
public class IMActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上 设置状态栏透明
            View decorView = getWindow().getDecorView();
//两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4 全透明状态栏
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用
            // On 6.0 and later this overwrites the flags set above, dropping LAYOUT_STABLE and
            // asking for dark status-bar icons.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        Intent intent = getIntent();
        Log.i(TpnsLog.TAG, "intent: " + intent);
        // A null intent skips all reporting but still falls through to the launch below.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            Log.i(TpnsLog.TAG, "bundle: " + bundle);
            if (bundle == null) {
                // 没有 extras 时取 VIVO 接收器暂存的自定义数据，并清空
                String ext = VIVOPushMessageReceiverImpl.ext;
                // Reset to an empty string so the same data is not reported again on a later
                // launch without extras; the field is static and shared with the VIVO receiver.
                VIVOPushMessageReceiverImpl.ext = "";
                Log.i(TpnsLog.TAG, "push custom data ext: " + ext);
                // Empty or null ext means no click is reported on this path.
                if (!TextUtils.isEmpty(ext)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ext", ext);
                    jsonObject.put("type", "onNotificationClickedResult");
                    if (PushState.getInstance().openListener != null) {
                        PushState.getInstance().openListener.invokeAndKeepAlive(jsonObject);
                    } else {
                        PushState.getInstance().keepClick(jsonObject);
                    }
                }
            } else {
                String ext = bundle.getString("ext"); // 获取自定义key-value
                Log.i(TpnsLog.TAG, "push custom data ext: " + ext);
                // An empty ext on an extras bundle selects a vendor fallback; devices that are
                // neither Xiaomi nor Oppo report nothing here.
                if (TextUtils.isEmpty(ext)) {
                    if (PhoneMaker.isXiaomi()) {
                        // Xiaomi puts the whole MiPushMessage in the extras as a Serializable
                        // under key_message; ext is read from its extra map and stays null when
                        // the message is missing.
                        MiPushMessage miPushMessage = (MiPushMessage) bundle.getSerializable("key_message");
                        ext = null;
                        if (miPushMessage != null) {
                            Map<String, String> extras = miPushMessage.getExtra();
                            ext = extras.get("ext");
                        }
                        // The payload is reported even when ext is still null, so the listener
                        // still learns of the click.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ext", ext);
                        jsonObject.put("type", "onNotificationClickedResult");
                        if (PushState.getInstance().openListener != null) {
                            PushState.getInstance().openListener.invokeAndKeepAlive(jsonObject);
                        } else {
                            PushState.getInstance().keepClick(jsonObject);
                        }
                    } else if (PhoneMaker.isOppo()) {
                        ext = null;
                        // Oppo delivers custom data as separate extras; the loop stops at the
                        // first key equal to entity and takes its value's string form, leaving ext
                        // null when there is none.
                        Set<String> keys = bundle.keySet();
                        if (keys != null) {
                            for (String key : keys) {
                                Object value = bundle.get(key);
                                if (TextUtils.equals("entity", key)) {
                                    ext = value.toString();
                                    break;
                                }
                            }
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ext", ext);
                        jsonObject.put("type", "onNotificationClickedResult");
                        if (PushState.getInstance().openListener != null) {
                            PushState.getInstance().openListener.invokeAndKeepAlive(jsonObject);
                        } else {
                            PushState.getInstance().keepClick(jsonObject);
                        }
                    }
                } else {
                    // A non-empty ext from the extras is reported unchanged, whatever the vendor.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ext", ext);
                    jsonObject.put("type", "onNotificationClickedResult");
                    if (PushState.getInstance().openListener != null) {
                        PushState.getInstance().openListener.invokeAndKeepAlive(jsonObject);
                    } else {
                        PushState.getInstance().keepClick(jsonObject);
                    }
                }
            }

        }

        // 打开app
        Intent launcherIntent = new Intent();

        String packageName = null;
        synchronized (IMActivity.class) {
            try {
                // Looks up this app's own package name; on failure it stays null.
                packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This launch runs even when nothing was reported, unlike DispatchActivity, which launches
        // only when a data URI is present.
        launcherIntent.setClassName(packageName, "io.dcloud.PandoraEntry");
        startActivity(launcherIntent);
        finish();
    }
}
