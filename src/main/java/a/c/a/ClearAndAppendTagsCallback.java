/*
 * An OperateCallback whose answers to the page carry the type clearAndAppendTags.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** clearAndAppendTags 结果回调 */
public class ClearAndAppendTagsCallback extends OperateCallback {
    public ClearAndAppendTagsCallback(PushState state, JSCallback callback) {
        super(callback, "clearAndAppendTags");
    }
}
