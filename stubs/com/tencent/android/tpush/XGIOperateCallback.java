package com.tencent.android.tpush;

/** Stand-in of the push client's answer to an operation. */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
