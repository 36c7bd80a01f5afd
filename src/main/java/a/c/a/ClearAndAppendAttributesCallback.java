/*
 * An OperateCallback whose answers to the page always carry the type clearAndAppendAttributes.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAndAppendAttributes 结果回调 */
public class ClearAndAppendAttributesCallback extends OperateCallback {
    public ClearAndAppendAttributesCallback(PushState state, JSCallback callback) {
        super(callback, "clearAndAppendAttributes");
    }
}
