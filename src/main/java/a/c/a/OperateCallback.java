/*
 * Turns a push operation result into one answer to the page. Success gives code 0, the data and
 * the operation type; failure gives the error code, the message and the type, with no data.
 * Subclasses only fix the type.
 */
package a.c.a;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.android.tpush.XGIOperateCallback;

/**
 * 推送操作结果回调：把结果交给页面回调一次
 */
public class OperateCallback implements XGIOperateCallback {

    private final JSCallback callback;
    private final String type;

    public OperateCallback(JSCallback callback, String type) {
        this.callback = callback;
        this.type = type;
    }

    @Override
    public void onSuccess(Object data, int flag) {
        // With a null page callback the result is dropped, for success and failure alike.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", data);
            result.put("type", type);
            callback.invoke(result);
        }
    }

    @Override
    public void onFail(Object data, int errCode, String msg) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", errCode);
            result.put("msg", msg);
            result.put("type", type);
            callback.invoke(result);
        }
    }
}
