/*
 * An OperateCallback whose answers to the page carry the type upsertAccounts.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** upsertAccounts 结果回调 */
public class UpsertAccountsCallback extends OperateCallback {
    public UpsertAccountsCallback(PushState state, JSCallback callback) {
        super(callback, "upsertAccounts");
    }
}
