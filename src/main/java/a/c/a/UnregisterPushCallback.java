/*
 * An OperateCallback whose answers to the page carry the type unregisterPush.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** unregisterPush 结果回调 */
public class UnregisterPushCallback extends OperateCallback {
    public UnregisterPushCallback(PushState state, JSCallback callback) {
        super(callback, "unregisterPush");
    }
}
