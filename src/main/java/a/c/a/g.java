package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** delAccounts 结果回调 */
public class g extends s {
    public g(PushState state, JSCallback callback) {
        super(callback, "delAccounts");
    }
}
