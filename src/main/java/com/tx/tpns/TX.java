/*
 * While it is alive, the activity sits in PushState.screenOnPages under a key built from its
 * identity hash, so it can be found and finished there. Only onDestroy removes the entry, so a
 * page that is finishing but not yet destroyed stays listed.
 */
package com.tx.tpns;

import a.c.a.PushState;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * 亮屏页面：点亮屏幕并显示在锁屏之上，screenOff 时关闭
 */
public class TX extends Activity {

    private final String key = String.valueOf(System.identityHashCode(this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON keeps the screen lit for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PushState.screenOnPages.put(key, this);
    }

    @Override
    protected void onDestroy() {
        PushState.screenOnPages.remove(key);
        super.onDestroy();
    }
}
