package a.c.a;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推送模块的状态，每个进程一个
 */
public class PushState {

    private static final PushState instance = new PushState();

    /** 亮屏页面：key → Activity */
    public static final Map<String, Activity> screenOnPages = new HashMap<>();

    /** 通知点击监听 */
    public JSCallback openListener;
    /** 通知到达监听 */
    public JSCallback receiveListener;
    /** 点击监听注册前缓存的点击 */
    public final List<JSONObject> pendingClicks = new ArrayList<>();
    /** 到达监听注册前缓存的通知或透传消息 */
    public JSONObject pendingReceived;
    /** Google token */
    public String googleToken;
    /** OPPO token */
    public String oppoToken;
    /** OPPO app key / secret */
    public String oppoAppKey;
    public String oppoAppSecret;
    /** OPPO 注册回调 */
    public JSCallback oppoCallback;
    /** vivo regId */
    public String vivoRegId;
    /** vivo 注册回调 */
    public JSCallback vivoCallback;
    /** 小米 regId */
    public String xiaomiRegId;
    /** 小米注册回调 */
    public JSCallback xiaomiCallback;
    /** 小米 app id / key */
    public String xiaomiAppId;
    public String xiaomiAppKey;
    /** 华为 token */
    public String huaweiToken;
    /** 华为注册回调 */
    public JSCallback huaweiCallback;
    /** 魅族 push id */
    public String meizuPushId;
    /** 魅族 app id / key */
    public String meizuAppId;
    public String meizuAppKey;
    /** 魅族注册回调 */
    public JSCallback meizuCallback;
    /** Google 注册回调 */
    public JSCallback googleCallback;

    public static PushState getInstance() {
        return instance;
    }

    /** 缓存点击，等点击监听注册后下发 */
    public void keepClick(JSONObject click) {
        pendingClicks.add(click);
    }
}
