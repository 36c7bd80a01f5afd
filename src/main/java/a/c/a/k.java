package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** appendTags 结果回调 */
public class k extends s {
    public k(PushState state, JSCallback callback) {
        super(callback, "appendTags");
    }
}
