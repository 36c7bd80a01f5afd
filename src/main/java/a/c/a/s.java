package a.c.a;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.android.tpush.XGIOperateCallback;

/**
 * 推送操作结果回调：把结果交给页面回调一次
 */
public class s implements XGIOperateCallback {

    private final JSCallback a;
    private final String b;

    public s(JSCallback callback, String type) {
        a = callback;
        b = type;
    }

    @Override
    public void onSuccess(Object data, int flag) {
        if (a != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", data);
            result.put("type", b);
            a.invoke(result);
        }
    }

    @Override
    public void onFail(Object data, int errCode, String msg) {
        if (a != null) {
            JSONObject result = new JSONObject();
            result.put("code", errCode);
            result.put("msg", msg);
            result.put("type", b);
            a.invoke(result);
        }
    }
}
