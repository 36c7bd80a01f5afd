/*
 * An OperateCallback whose answers carry the type delTags.
 */
package a.c.a;

import com.taobao.weex.bridge.JSCallback;

/** delTags 结果回调 */
public class DelTagsCallback extends OperateCallback {
    public DelTagsCallback(PushState state, JSCallback callback) {
        super(callback, "delTags");
    }
}
