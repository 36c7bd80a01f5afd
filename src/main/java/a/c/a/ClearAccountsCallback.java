/*
 * An OperateCallback whose answers to the page carry the type clearAccounts.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAccounts 结果回调 */
public class ClearAccountsCallback extends OperateCallback {
    public ClearAccountsCallback(PushState state, JSCallback callback) {
        super(callback, "clearAccounts");
    }
}
