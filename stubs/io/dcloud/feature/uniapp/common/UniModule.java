package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/** Stand-in of the host's uni module base: the host sets the page's instance. */
public class UniModule {
    public WXSDKInstance mUniSDKInstance;
}
