package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** registerPush 结果回调 */
public class e extends s {
    public e(PushState state, JSCallback callback) {
        super(callback, "registerPush");
    }
}
