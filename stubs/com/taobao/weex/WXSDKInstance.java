package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in of the host's page instance: the context of the page a module is called from. It
 * serves both kinds of module (WXModule and UniModule).
 */
public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }
}
