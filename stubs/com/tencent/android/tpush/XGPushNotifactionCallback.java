package com.tencent.android.tpush;

/** Stand-in of the push client's hook on each notification it is about to show. */
public interface XGPushNotifactionCallback {
    void handleNotify(XGNotifaction notifaction);
}
