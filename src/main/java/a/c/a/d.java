package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAttributes 结果回调 */
public class d extends s {
    public d(PushState state, JSCallback callback) {
        super(callback, "clearAttributes");
    }
}
