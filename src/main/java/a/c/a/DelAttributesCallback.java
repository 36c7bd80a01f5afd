/*
 * An OperateCallback whose answers to the page carry the type delAttributes.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** delAttributes 结果回调 */
public class DelAttributesCallback extends OperateCallback {
    public DelAttributesCallback(PushState state, JSCallback callback) {
        super(callback, "delAttributes");
    }
}
