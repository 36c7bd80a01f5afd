/*
 * Registers BadgeModule with the Weex engine under the name "BadgeModule" when the application is
 * created, so scripts can call it; a registration failure is only printed.
 */
package com.alvebex.badgenumber.module;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class BadgeModule_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("BadgeModule", BadgeModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
