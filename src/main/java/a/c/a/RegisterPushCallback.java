/*
 * An OperateCallback whose answers to the page carry the type registerPush.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** registerPush 结果回调 */
public class RegisterPushCallback extends OperateCallback {
    public RegisterPushCallback(PushState state, JSCallback callback) {
        super(callback, "registerPush");
    }
}
