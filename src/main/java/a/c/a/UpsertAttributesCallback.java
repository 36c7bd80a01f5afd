/*
 * An OperateCallback whose answers to the page always carry the type upsertAttributes.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** upsertAttributes 结果回调 */
public class UpsertAttributesCallback extends OperateCallback {
    public UpsertAttributesCallback(PushState state, JSCallback callback) {
        super(callback, "upsertAttributes");
    }
}
