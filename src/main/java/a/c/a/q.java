package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** delAttributes 结果回调 */
public class q extends s {
    public q(PushState state, JSCallback callback) {
        super(callback, "delAttributes");
    }
}
