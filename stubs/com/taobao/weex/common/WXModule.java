package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Stand-in of the host's module base: the host sets the page's instance. */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
