package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** delTags 结果回调 */
public class l extends s {
    public l(PushState state, JSCallback callback) {
        super(callback, "delTags");
    }
}
