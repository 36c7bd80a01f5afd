/*
 * An OperateCallback whose answers to the page always carry the type clearAttributes.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAttributes 结果回调 */
public class ClearAttributesCallback extends OperateCallback {
    public ClearAttributesCallback(PushState state, JSCallback callback) {
        super(callback, "clearAttributes");
    }
}
