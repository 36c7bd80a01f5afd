package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAccounts 结果回调 */
public class h extends s {
    public h(PushState state, JSCallback callback) {
        super(callback, "clearAccounts");
    }
}
