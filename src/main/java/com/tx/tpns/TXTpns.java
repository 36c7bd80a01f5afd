/*
 * Exposes push operations to Weex JavaScript as one module. Each method reads its options from a
 * JSONObject, filling in defaults for missing keys, and then calls the TPNS SDK
 * (XGPushManager/XGPushConfig) or a phone-vendor push SDK. Results reach JavaScript in one of two
 * ways: the method invokes the JS callback directly, or it wraps the callback in a result object
 * built with the shared PushState singleton. Vendor register methods only store their JS callback
 * in PushState; the vendor receivers later fill in the tokens that the getters read. Listener
 * registration and those receivers share PushState's listeners and pending queues, so an event
 * that arrives before a listener exists is replayed when the listener is added.
 */
package com.tx.tpns;

import a.c.a.AppendTagsCallback;
import a.c.a.ClearAccountsCallback;
import a.c.a.ClearAndAppendAttributesCallback;
import a.c.a.ClearAndAppendTagsCallback;
import a.c.a.ClearAttributesCallback;
import a.c.a.ClearTagsCallback;
import a.c.a.DelAccountsCallback;
import a.c.a.DelAttributesCallback;
import a.c.a.DelTagsCallback;
import a.c.a.GoogleServices;
import a.c.a.NotifyCallback;
import a.c.a.OppoRegisterCallback;
import a.c.a.PushState;
import a.c.a.RegisterPushCallback;
import a.c.a.UnregisterPushCallback;
import a.c.a.UpsertAccountsCallback;
import a.c.a.UpsertAttributesCallback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.heytap.msp.push.HeytapPushManager;
import com.huawei.hms.push.HmsMessaging;
import com.meizu.cloud.pushsdk.PushManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TXTpns extends WXSDKEngine.DestroyableModule {

    /**
     * Only keys present in json are applied, so absent ones keep XGLocalMessage's defaults. For
     * example, {"title":"Hi","hour":"09","min":"30"} sets only the title, hour and minute. Hour,
     * minute and date are passed as strings, while type, buildId, actionType and styleId are read
     * as ints. The returned long comes straight from XGPushManager.addLocalNotification.
     */
    @JSMethod(uiThread = false)
    public long addLocalNotification(JSONObject json){
        Context context = mWXSDKInstance.getContext();
        XGLocalMessage localMessage = new XGLocalMessage();
        if (json.containsKey("type")) localMessage.setType(json.getIntValue("type"));
        if (json.containsKey("title")) localMessage.setTitle(json.getString("title"));
        if (json.containsKey("content")) localMessage.setContent(json.getString("content"));
        if (json.containsKey("date")) localMessage.setDate(json.getString("date"));
        if (json.containsKey("hour")) localMessage.setHour(json.getString("hour"));
        if (json.containsKey("min")) localMessage.setMin(json.getString("min"));
        if (json.containsKey("buildId")) localMessage.setBuilderId(json.getIntValue("buildId"));
        if (json.containsKey("actionType")) localMessage.setAction_type(json.getIntValue("actionType"));
        if (json.containsKey("url")) localMessage.setUrl(json.getString("url"));
        if (json.containsKey("styleId")) localMessage.setStyle_id(json.getIntValue("styleId"));
        if (json.containsKey("raw")) localMessage.setRing_raw(json.getString("raw"));

        return XGPushManager.addLocalNotification(context,localMessage);
    }

    @JSMethod(uiThread = true)
    public void addOpenNotificationListener(JSCallback callback){
        PushState tpns = PushState.getInstance();
        // Assigning the listener replaces any earlier one, and it must happen before the replay
        // below so that later clicks use the same callback.
        tpns.openListener = callback;
        // 下发监听注册之前缓存的点击事件
        if (tpns.pendingClicks.size() > 0) {
            for (JSONObject pending : tpns.pendingClicks) {
                // invokeAndKeepAlive keeps the Weex callback usable for later events; queued
                // clicks are delivered in list order.
                tpns.openListener.invokeAndKeepAlive(pending);
            }
            // Clearing after delivery stops a second registration from replaying the same clicks.
            tpns.pendingClicks.clear();
        }
    }

    @JSMethod(uiThread = true)
    public void addReceiveNotificationListener(JSCallback callback){
        PushState tpns = PushState.getInstance();
        tpns.receiveListener = callback;
        // Only one pending received message is held, unlike the click list. It is delivered once
        // and then dropped.
        JSONObject pending = tpns.pendingReceived;
        if (pending != null) {
            callback.invokeAndKeepAlive(pending);
            tpns.pendingReceived = null;
        }
    }

    @JSMethod(uiThread = true)
    public void appendTags(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        // The wrapper gets both the shared state and the JS callback, so the SDK's asynchronous
        // result is reported to JavaScript through it.
        AppendTagsCallback tagCallback = new AppendTagsCallback(tpns,callback);
        // A missing "tags" key gives an empty set; any element that is not a String throws
        // ClassCastException before the SDK is called.
        JSONArray tags = json.containsKey("tags") ? json.getJSONArray("tags") : new JSONArray();
        ArrayList<String> list = new ArrayList<>();
        for (Object tag : tags) list.add((String) tag);
        // Duplicates collapse, so ["a","a","b"] is sent as {"a","b"}.
        HashSet<String> tagSet = new HashSet<>(list);
        // The operation name carries the current time in milliseconds, so each call gets a
        // distinct name.
        XGPushManager.appendTags(context,"appendTags :" + System.currentTimeMillis(),tagSet,tagCallback);
    }

    @JSMethod(uiThread = true)
    public void cancelAllNotifaction(JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        XGPushManager.cancelAllNotifaction(context);
        // The SDK call returns nothing that is checked, so code 0 is always reported; a null
        // callback is allowed.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code",0);
            result.put("type","cancelAllNotifaction");
            callback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void cancelNotifaction(JSONObject json,JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        // A missing "id" cancels notification id 0.
        XGPushManager.cancelNotifaction(context,json.containsKey("id") ? json.getIntValue("id") : 0);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code",0);
            result.put("type","cancelNotifaction");
            callback.invoke(result);
        }
    }


    @JSMethod(uiThread = true)
    public void clearAccounts(JSCallback callback){
        XGPushManager.clearAccounts(mWXSDKInstance.getContext(),new ClearAccountsCallback(PushState.getInstance(),callback));
    }

    /**
     * 设置设备属性
     */
    @JSMethod(uiThread = true)
    public void clearAndAppendAttributes(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        ClearAndAppendAttributesCallback attrCallback = new ClearAndAppendAttributesCallback(tpns,callback);
        HashMap<String,String> attributes = new HashMap<>();
        // Every value is cast to String, so a number or boolean value throws ClassCastException;
        // an empty json sends an empty map.
        for (Map.Entry<String,Object> entry : json.entrySet()) {
            attributes.put(entry.getKey(),(String) entry.getValue());
        }
        XGPushManager.clearAndAppendAttributes(context,"clearAndAppendAttributes",attributes,attrCallback);
    }

    /**
     * 设置设备的标签
     * @param json {tags:["h","a","b","c","d"]}
     */
    @JSMethod(uiThread = true)
    public void clearAndAppendTags(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        ClearAndAppendTagsCallback tagCallback = new ClearAndAppendTagsCallback(tpns,callback);
        JSONArray tags = json.containsKey("tags") ? json.getJSONArray("tags") : new JSONArray();
        ArrayList<String> list = new ArrayList<>();
        for (Object tag : tags) list.add((String) tag);
        HashSet<String> tagSet = new HashSet<>(list);
        XGPushManager.clearAndAppendTags(context,"clearAndAppendTags :" + System.currentTimeMillis(),tagSet,tagCallback);
    }

    /**
     * 删除设备的属性
     */
    @JSMethod(uiThread = true)
    public void clearAttributes(JSCallback callback){
        XGPushManager.clearAttributes(mWXSDKInstance.getContext(),"clearAttributes",new ClearAttributesCallback(PushState.getInstance(),callback));
    }

    @JSMethod(uiThread = true)
    public void clearLocalNotifications(){
        XGPushManager.clearLocalNotifications(mWXSDKInstance.getContext());
    }

    /**
     * 删除设备的全部标签
     */
    @JSMethod(uiThread = true)
    public void clearTags(JSCallback callback){
        XGPushManager.clearTags(mWXSDKInstance.getContext(),"clearTags",new ClearTagsCallback(PushState.getInstance(),callback));
    }

    @JSMethod(uiThread = true)
    public void createNotificationChannel(JSONObject json,JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        // Missing names default to empty strings, and the three flags default to false.
        String channelId = json.containsKey("channelId") ? json.getString("channelId") : "";
        String channelName = json.containsKey("channelName") ? json.getString("channelName") : "";
        boolean enableVibration = json.containsKey("enableVibration") ? json.getBoolean("enableVibration") : false;
        boolean enableLights = json.containsKey("enableLights") ? json.getBoolean("enableLights") : false;
        boolean enableSound = json.containsKey("enableSound") ? json.getBoolean("enableSound") : false;
        String soundUri;
        if (json.containsKey("soundUri")) {
            // 铃声取自 res/raw 下的同名资源
            String soundName = json.getString("soundUri");
            int identifier = context.getResources().getIdentifier(soundName,"raw",context.getPackageName());
            soundUri = "android.resource://" + context.getPackageName() + "/" + identifier;
        } else {
            soundUri = "";
        }
        // "tpns" defaults to true. When it is false, the channel is built directly with
        // NotificationManager, the vibration, lights and sound settings are not applied, and
        // nothing is created below API 26.
        boolean useTpns = json.containsKey("tpns") ? json.getBoolean("tpns") : true;
        Uri sound = soundUri != null && !soundUri.isEmpty() ? Uri.parse(soundUri) : null;
        if (!useTpns) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Importance defaults to IMPORTANCE_DEFAULT, and the channel name doubles as its
                // description.
                int importance = json.containsKey("importance") ? json.getIntValue("importance") : NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId,channelName,importance);
                channel.setDescription(channelName);
                context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
        } else {
            // An empty soundUri was mapped to a null sound above, leaving the sound choice to the
            // SDK.
            XGPushManager.createNotificationChannel(context,channelId,channelName,enableVibration,enableLights,enableSound,sound);
        }
    }

    /**
     * 删除账号列表中的一个或多个账号
     * @param json {keys:[0,2,3]}
     */
    @JSMethod(uiThread = true)
    public void delAccounts(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        // Elements must be Integer objects; any other type, such as Long, throws
        // ClassCastException. {keys:[0,2]} deletes account types 0 and 2.
        JSONArray keys = json.containsKey("keys") ? json.getJSONArray("keys") : new JSONArray();
        ArrayList<Integer> list = new ArrayList<>();
        for (Object key : keys) list.add((Integer) key);
        XGPushManager.delAccounts(context,new HashSet<>(list),new DelAccountsCallback(tpns,callback));
    }

    /**
     * 删除设备属性
     */
    @JSMethod(uiThread = true)
    public void delAttributes(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        DelAttributesCallback attrCallback = new DelAttributesCallback(tpns,callback);
        JSONArray attributes = json.containsKey("attributes") ? json.getJSONArray("attributes") : new JSONArray();
        ArrayList<String> list = new ArrayList<>();
        for (Object attribute : attributes) list.add((String) attribute);
        // The attribute names are deduplicated through the HashSet, like tags.
        XGPushManager.delAttributes(context,"delAttributes",new HashSet<>(list),attrCallback);

    }

    /**
     * 删除设备的标签
     * @param json   {tags:["h","a","b","c","d"]}
     */
    @JSMethod(uiThread = true)
    public void delTags(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        DelTagsCallback tagCallback = new DelTagsCallback(tpns,callback);
        JSONArray tags = json.containsKey("tags") ? json.getJSONArray("tags") : new JSONArray();
        ArrayList<String> list = new ArrayList<>();
        for (Object tag : tags) list.add((String) tag);
        HashSet<String> tagSet = new HashSet<>(list);
        // Same pattern as appendTags: a missing key gives an empty set, elements are cast to
        // String, duplicates collapse and the operation name is timestamped.
        XGPushManager.delTags(context,"delTags :" + System.currentTimeMillis(),tagSet,tagCallback);
    }

    /**
     * 开启或关闭日志
     */
    @JSMethod(uiThread = true)
    public void enableDebug(boolean debuggable){
        XGPushConfig.enableDebug(mWXSDKInstance.getContext(),debuggable);
    }

    /**
     * 厂商推送上的相关配置
     */
    @JSMethod(uiThread = true)
    public void enableOtherPush(boolean isOtherPush){
        XGPushConfig.enableOtherPush(mWXSDKInstance.getContext(),isOtherPush);
    }


    /**
     * 获取google推送Token
     */
    @JSMethod(uiThread = false)
    public String getGoogleFCMToken(){
        // The vendor token getters return whatever was last stored in PushState, so they reflect a
        // registration only after its receiver has written the token.
        return PushState.getInstance().googleToken;
    }

    /**
     * 获取华为推送Token
     */
    @JSMethod(uiThread = false)
    public String getHuaWeiToken(){
        return PushState.getInstance().huaweiToken;
    }

    /**
     * 获取魅族推送Token
     */
    @JSMethod(uiThread = false)
    public String getMeiZuPushToken(){
        return PushState.getInstance().meizuPushId;
    }

    /**
     * 获取小米推送Token
     */
    @JSMethod(uiThread = false)
    public String getMiPushToken(){
        return PushState.getInstance().xiaomiRegId;
    }

    @JSMethod(uiThread = false)
    public String getOppoToken(){
        return PushState.getInstance().oppoToken;
    }

    /**
     * 获取厂商推送的Token
     */
    @JSMethod(uiThread = false)
    public String getOtherPushToken(){
        return XGPushConfig.getOtherPushToken(mWXSDKInstance.getContext());
    }

    /**
     * 获取VIVO推送Token
     */
    @JSMethod(uiThread = false)
    public String getViVoPushToken(){
        Context context = mWXSDKInstance.getContext();
        // If no regId has been stored from the vivo receiver yet, the value is read directly from
        // the vivo PushClient.
        return PushState.getInstance().vivoRegId != null ? PushState.getInstance().vivoRegId : PushClient.getInstance(context).getRegId();
    }

    /**
     * google推送注册
     */
    @JSMethod(uiThread = true)
    public void registerGoogle(JSONObject args, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        // The callback is stored before any work, so a later result handler can answer through
        // PushState.
        PushState.getInstance().googleCallback = callback;
        AssetManager assets = context.getResources().getAssets();
        // 检查 assets 中是否存在 google-services.json
        boolean hasConfig = false;
        try {
            // The asset root is listed first, so a missing google-services.json skips Firebase
            // initialisation entirely; a listing IOException is only printed.
            String[] files = assets.list("");
            for (int index = 0; index < files.length; index++) {
                if (files[index].equals("google-services.json")) {
                    hasConfig = true;
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (hasConfig) {
            try {
                InputStream input = context.getResources().getAssets().open("google-services.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Copies the whole asset in 1024-byte chunks until read returns -1.
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer,0,read);
                }
                output.flush();
                // ISO-8859-1 maps each byte to one char. Parse errors are only printed, and
                // Firebase is still initialised below with whatever GoogleServices.config holds.
                GoogleServices.parse(new String(output.toByteArray(),"ISO-8859-1"));
                output.close();
                input.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            HashMap<String,String> config = GoogleServices.config;
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApiKey(config.get("ApiKey"));
            builder.setApplicationId(config.get("ApplicationId"));
            builder.setDatabaseUrl(config.get("DatabaseUrl"));
            builder.setGcmSenderId(config.get("GcmSenderId"));
            // Initialises Firebase from only these four values taken from the parsed file.
            FirebaseApp.initializeApp(context,builder.build());
        }
    }


    /**
     * 华为推送注册
     */
    @JSMethod(uiThread = true)
    public void registerHUAWEI(JSONObject args, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        PushState.getInstance().huaweiCallback = callback;
        // Enabling HMS auto-init is the only step here; the result is reported through the
        // callback stored above.
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }
    /**
     * 魅族推送注册
     */
    @JSMethod(uiThread = true)
    public void registerMEIZU(JSONObject args, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        PushState.getInstance().meizuCallback = callback;
        // The Meizu app id and key are read from PushState, so they must be set there before this
        // call.
        PushManager.register(context,PushState.getInstance().meizuAppId,PushState.getInstance().meizuAppKey);
    }

    /**
     * oppo推送注册
     */
    @JSMethod(uiThread = true)
    public void registerOPPO(JSONObject args, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        PushState.getInstance().oppoCallback = callback;
        OppoRegisterCallback pushCallback = new OppoRegisterCallback();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a "tuikit" channel is created before the OPPO SDK is initialised.
            NotificationChannel channel = new NotificationChannel("tuikit","oppochannel",NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("this is oppochannel");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // init runs before register, which sends the app key and secret from PushState;
        // OppoRegisterCallback receives the outcome.
        HeytapPushManager.init(context,false);
        HeytapPushManager.register(context,PushState.getInstance().oppoAppKey,PushState.getInstance().oppoAppSecret,pushCallback);
    }


    @JSMethod(uiThread = true)
    public void registerPush(JSONObject json, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        // Vendor push is switched on before registering, so this call always registers with vendor
        // channels enabled, whatever enableOtherPush set earlier.
        XGPushConfig.enableOtherPush(context,true);
        XGPushManager.registerPush(context,new RegisterPushCallback(PushState.getInstance(),callback));
    }
    /**
     * vivo推送注册
     */
    @JSMethod(uiThread = true)
    public void registerVIVO(JSONObject args, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        PushState.getInstance().vivoCallback = callback;
        // Only initialises the client; the regId arrives later in
        // VIVOPushMessageReceiverImpl.onReceiveRegId, which answers the stored callback.
        PushClient.getInstance(context).initialize();
    }
    /**
     * 小米推送注册
     */
    @JSMethod(uiThread = true)
    public void registerXIAOMI(JSONObject args, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        PushState.getInstance().xiaomiCallback = callback;
        // The regId is delivered later to XiaomiMsgReceiver.onReceiveRegisterResult, which answers
        // the stored callback.
        MiPushClient.registerPush(context,PushState.getInstance().xiaomiAppId,PushState.getInstance().xiaomiAppKey);
    }

    @JSMethod(uiThread = true)
    public void resetBadgeNum(JSCallback jsCallback){
        XGPushConfig.resetBadgeNum(mWXSDKInstance.getContext());
        JSONObject result = new JSONObject();
        // Badge results use errCode/msg, whereas the other direct results use "code", so
        // JavaScript must read the matching key.
        result.put("errCode",0);
        result.put("msg","");
        result.put("type","resetBadgeNum");
        if (jsCallback != null) {
            jsCallback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void screenOff(JSCallback jsCallback){
        // 关闭所有已打开的亮屏页面
        for (String key : PushState.screenOnPages.keySet()) {
            // Finishes each page registered in PushState.screenOnPages; entries are not removed
            // here.
            PushState.screenOnPages.get(key).finish();
        }
        JSONObject result = new JSONObject();
        result.put("code",0);
        result.put("type","screenOff");
        if (jsCallback != null) {
            jsCallback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void screenOn(JSCallback jsCallback){
        Context context = mWXSDKInstance.getContext();
        Intent intent = new Intent(context,TX.class);
        // NEW_TASK is required because the module's context may not be an Activity; the launched
        // page is also kept out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
        JSONObject result = new JSONObject();
        result.put("code",0);
        result.put("type","screenOn");
        if (jsCallback != null) {
            jsCallback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void setBadgeNum(JSONObject json, JSCallback jsCallback){
        // A missing "num" sets the badge to 0.
        XGPushConfig.setBadgeNum(mWXSDKInstance.getContext(),json.containsKey("num") ? json.getIntValue("num") : 0);
        JSONObject result = new JSONObject();
        result.put("errCode",0);
        result.put("msg","");
        result.put("type","setBadgeNum");
        if (jsCallback != null) {
            jsCallback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void setNotifactionCallback(){
        // Installs one SDK-wide notification callback that is bound to the shared state and takes
        // no JS callback.
        XGPushManager.setNotifactionCallback(new NotifyCallback(PushState.getInstance()));
    }

    @JSMethod(uiThread = true)
    public void unregisterPush(JSCallback callback){
        XGPushManager.unregisterPush(mWXSDKInstance.getContext(),new UnregisterPushCallback(PushState.getInstance(),callback));
    }


    /**
     * 针对一个用户有多个账号的情况，设置多账号
     * @param json={"0":"account1","1":"account2"}
     */
    @JSMethod(uiThread = true)
    public void upsertAccounts(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        ArrayList<XGPushManager.AccountInfo> accounts = new ArrayList<>();
        for (Map.Entry<String,Object> entry : json.entrySet()) {
            // Each key must parse as an int, or NumberFormatException is thrown. Example:
            // {"0":"account1","1":"account2"} gives AccountInfo(0,"account1") and
            // AccountInfo(1,"account2").
            accounts.add(new XGPushManager.AccountInfo(Integer.parseInt(entry.getKey()),(String) entry.getValue()));
        }
        XGPushManager.upsertAccounts(context,accounts,new UpsertAccountsCallback(tpns,callback));
    }

    /**
     * 设置设备属性
     */
    @JSMethod(uiThread = true)
    public void upsertAttributes(JSONObject json,JSCallback callback){
        PushState tpns = PushState.getInstance();
        Context context = mWXSDKInstance.getContext();
        UpsertAttributesCallback attrCallback = new UpsertAttributesCallback(tpns,callback);
        HashMap<String,String> attributes = new HashMap<>();
        for (Map.Entry<String,Object> entry : json.entrySet()) {
            attributes.put(entry.getKey(),(String) entry.getValue());
        }
        // The operation is named "addAttributes"; values must be Strings, as in
        // clearAndAppendAttributes.
        XGPushManager.upsertAttributes(context,"addAttributes",attributes,attrCallback);
    }

    /**
     * Nothing is released here, so listeners, callbacks and tokens kept in PushState outlive this
     * module instance.
     */
    @Override
    public void destroy() {

    }
}
