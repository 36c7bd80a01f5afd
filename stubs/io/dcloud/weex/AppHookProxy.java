package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in of the hybrid-app host's start hook: the host runs each listed hooksClass's onCreate
 * when the application starts.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}
