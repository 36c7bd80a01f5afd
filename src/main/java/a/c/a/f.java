package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** upsertAccounts 结果回调 */
public class f extends s {
    public f(PushState state, JSCallback callback) {
        super(callback, "upsertAccounts");
    }
}
