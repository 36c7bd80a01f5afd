package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAndAppendAttributes 结果回调 */
public class p extends s {
    public p(PushState state, JSCallback callback) {
        super(callback, "clearAndAppendAttributes");
    }
}
