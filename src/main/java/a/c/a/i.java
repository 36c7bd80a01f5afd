package a.c.a;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushNotifactionCallback;

/**
 * 通知展示前回调：交给通知到达监听，然后展示
 */
public class i implements XGPushNotifactionCallback {

    private final r a;

    public i(r state) {
        a = state;
    }

    @Override
    public void handleNotify(XGNotifaction notifaction) {
        if (a.b != null) {
            JSONObject json = new JSONObject();
            json.put("title", notifaction.getTitle());
            json.put("content", notifaction.getContent());
            json.put("customContent", notifaction.getCustomContent());
            json.put("type", "handleNotify");
            a.b.invokeAndKeepAlive(json);
        }
        notifaction.doNotify();
    }
}
