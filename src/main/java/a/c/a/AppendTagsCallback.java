/*
 * An OperateCallback whose answers to the page carry the type appendTags.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** appendTags 结果回调 */
public class AppendTagsCallback extends OperateCallback {
    public AppendTagsCallback(PushState state, JSCallback callback) {
        super(callback, "appendTags");
    }
}
