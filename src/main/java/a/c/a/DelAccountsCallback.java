/*
 * An OperateCallback whose answers to the page carry the type delAccounts.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** delAccounts 结果回调 */
public class DelAccountsCallback extends OperateCallback {
    public DelAccountsCallback(PushState state, JSCallback callback) {
        super(callback, "delAccounts");
    }
}
