package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** unregisterPush 结果回调 */
public class j extends s {
    public j(PushState state, JSCallback callback) {
        super(callback, "unregisterPush");
    }
}
