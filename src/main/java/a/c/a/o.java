package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** upsertAttributes 结果回调 */
public class o extends s {
    public o(PushState state, JSCallback callback) {
        super(callback, "upsertAttributes");
    }
}
