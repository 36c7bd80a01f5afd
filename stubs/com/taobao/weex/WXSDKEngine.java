package com.taobao.weex;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host's module registry: modules are registered under a name, and the host
 * creates a registered module for a page's instance when the page's script calls it.
 */
public class WXSDKEngine {

    private static final Map<String, Class<?>> modules = new HashMap<>();

    public static void registerModule(String name, Class<?> moduleClass) throws WXException {
        if (name == null || moduleClass == null) {
            throw new WXException("Invalid module: " + name);
        }
        modules.put(name, moduleClass);
    }

    /** Creates the module registered under name for the page's instance. */
    public static Object createModule(String name, WXSDKInstance instance) throws Exception {
        Class<?> moduleClass = modules.get(name);
        if (moduleClass == null) {
            throw new WXException("No module registered as " + name);
        }
        Object module = moduleClass.getDeclaredConstructor().newInstance();
        if (module instanceof WXModule) {
            ((WXModule) module).mWXSDKInstance = instance;
        } else if (module instanceof UniModule) {
            ((UniModule) module).mUniSDKInstance = instance;
        }
        return module;
    }

    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
