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
public class r {

    private static final r instance = new r();

    /** 亮屏页面：key → Activity */
    public static final Map<String, Activity> x = new HashMap<>();

    /** 通知点击监听 */
    public JSCallback a;
    /** 通知到达监听 */
    public JSCallback b;
    /** 点击监听注册前缓存的点击 */
    public final List<JSONObject> c = new ArrayList<>();
    /** 到达监听注册前缓存的通知或透传消息 */
    public JSONObject d;
    /** Google token */
    public String e;
    /** OPPO token */
    public String f;
    /** OPPO app key / secret */
    public String g;
    public String h;
    /** OPPO 注册回调 */
    public JSCallback i;
    /** vivo regId */
    public String j;
    /** vivo 注册回调 */
    public JSCallback k;
    /** 小米 regId */
    public String l;
    /** 小米注册回调 */
    public JSCallback m;
    /** 小米 app id / key */
    public String n;
    public String o;
    /** 华为 token */
    public String p;
    /** 华为注册回调 */
    public JSCallback q;
    /** 魅族 push id */
    public String r;
    /** 魅族 app id / key */
    public String s;
    public String t;
    /** 魅族注册回调 */
    public JSCallback u;
    /** Google 注册回调 */
    public JSCallback v;

    public static r a() {
        return instance;
    }

    /** 缓存点击，等点击监听注册后下发 */
    public void a(JSONObject click) {
        c.add(click);
    }
}
