package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAndAppendTags 结果回调 */
public class m extends s {
    public m(PushState state, JSCallback callback) {
        super(callback, "clearAndAppendTags");
    }
}
