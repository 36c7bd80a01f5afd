/*
 * Runs before a push notification is shown. When the shared PushState has a receive listener, the
 * listener gets the title, content and custom content tagged handleNotify. The notification is
 * then shown whether or not a listener exists.
 */
package a.c.a;

import com.alibaba.fastjson.JSONObject;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushNotifactionCallback;

/**
 * 通知展示前回调：交给通知到达监听，然后展示
 */
public class NotifyCallback implements XGPushNotifactionCallback {

    private final PushState state;

    public NotifyCallback(PushState state) {
        this.state = state;
    }

    @Override
    public void handleNotify(XGNotifaction notifaction) {
        if (state.receiveListener != null) {
            JSONObject json = new JSONObject();
            json.put("title", notifaction.getTitle());
            json.put("content", notifaction.getContent());
            json.put("customContent", notifaction.getCustomContent());
            json.put("type", "handleNotify");
            // invokeAndKeepAlive keeps the listener callable for later notifications.
            state.receiveListener.invokeAndKeepAlive(json);
        }
        notifaction.doNotify();
    }
}
