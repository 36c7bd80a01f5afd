/*
 * Runs at application start to configure vendor push credentials. It reads the app's manifest
 * meta-data and, depending on the device, passes Xiaomi, Meizu or Oppo ids and keys to
 * XGPushConfig and records them in PushState. It also builds an IMActivity intent with a
 * pushscheme URI and logs it.
 */
package com.tx.tpns;

import a.b.a.b.a.PhoneMaker;
import a.c.a.PushState;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.tencent.android.tpush.XGPushConfig;

import io.dcloud.weex.AppHookProxy;

public class TPNS_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {

        Intent intent = new Intent(application.getApplicationContext(), IMActivity.class);
        // TPNS Scheme 跳转到指定页面时，Message 的 Value 为 schemeData
        intent.setData(Uri.parse("pushscheme://com.tencent.qcloud.tim/detail"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The logged string is the intent: URI form of this intent, including its data, component
        // and CLEAR_TOP flag.
        Log.i("WXRecyclerTemplateList", "intentUri = " + intent.toUri(Intent.URI_INTENT_SCHEME));
        // 获取厂商通道 key
        Context context = application.getApplicationContext();
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed for metaData to hold the manifest meta-data entries read
            // below.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only one vendor is configured: Xiaomi first, then Meizu, then Oppo; other devices get no
        // vendor keys.
        if (PhoneMaker.isXiaomi()) {
            String xiaomiAppId = appInfo.metaData.getString("xiaomi_appid");
            String xiaomiAppKey = appInfo.metaData.getString("xiaomi_appkey");
            if(xiaomiAppId != null){
                // Dropping the first character lets the manifest hold a numeric id behind a
                // one-character prefix. An all-digit meta-data value is stored as a number, and
                // getString would then return null. For example, a stored x12345 is passed on as
                // 12345.
                xiaomiAppId = xiaomiAppId.substring(1);
                //小米为小米推送的AppId*****,修改第一个字母为*
                XGPushConfig.setMiPushAppId(context, xiaomiAppId);
            }
            if(xiaomiAppKey != null){
                xiaomiAppKey = xiaomiAppKey.substring(1);
                //小米为小米推送的AppKey*****,修改第一个字母为*
                XGPushConfig.setMiPushAppKey(context, xiaomiAppKey);
            }

            // PushState receives the stripped values, or null when an entry is absent.
            PushState.getInstance().xiaomiAppId = xiaomiAppId;
            PushState.getInstance().xiaomiAppKey = xiaomiAppKey;

        } else {
            // Meizu is recognised by a brand or manufacturer of meizu, ignoring case, or by the
            // other brand string compared here.
            boolean isMeiZu = "meizu".equalsIgnoreCase(Build.BRAND)
                    || "meizu".equalsIgnoreCase(Build.MANUFACTURER)
                    || "22c4185e".equalsIgnoreCase(Build.BRAND);
            if (isMeiZu) {
                String mzAppId = appInfo.metaData.getString("meizu_appid");
                String mzAppKey = appInfo.metaData.getString("meizu_appkey");
                if(mzAppId != null){
                    XGPushConfig.setMzPushAppId(context, mzAppId);
                }
                if(mzAppKey != null){
                    XGPushConfig.setMzPushAppKey(context, mzAppKey);
                }

                PushState.getInstance().meizuAppId = mzAppId;
                PushState.getInstance().meizuAppKey = mzAppKey;
            } else {
                if (PhoneMaker.isOppo()) {
                    String oppoAppKey = appInfo.metaData.getString("oppo_appkey");
                    String oppoAppSecret = appInfo.metaData.getString("oppo_appsecret");
                    if (oppoAppKey != null) {
                        // oppo_appkey is passed as the Oppo app id and oppo_appsecret as the Oppo
                        // app key.
                        XGPushConfig.setOppoPushAppId(context, oppoAppKey);
                    }
                    if (oppoAppSecret != null) {
                        XGPushConfig.setOppoPushAppKey(context, oppoAppSecret);
                    }

                    PushState.getInstance().oppoAppKey = oppoAppKey;
                    PushState.getInstance().oppoAppSecret = oppoAppSecret;
                }
            }
        }

    }
}
