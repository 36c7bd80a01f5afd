/*
 * An OperateCallback whose answers carry the type clearTags.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearTags 结果回调 */
public class ClearTagsCallback extends OperateCallback {
    public ClearTagsCallback(PushState state, JSCallback callback) {
        super(callback, "clearTags");
    }
}
