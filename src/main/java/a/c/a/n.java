package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearTags 结果回调 */
public class n extends s {
    public n(PushState state, JSCallback callback) {
        super(callback, "clearTags");
    }
}
