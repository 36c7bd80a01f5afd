/*
 * Plug-ins are handled in list order, each hook running before its own modules register; a missing
 * file, bad JSON, an unknown class or a hook that is not an AppHookProxy throws
 * IllegalStateException.
 */
package io.dcloud.application;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.weex.AppHookProxy;

import java.io.InputStream;

/**
 * Stand-in of the hybrid-app host's application class: the program's start. It reads the plug-in
 * list assets/dcloud_uniplugins.json, runs each hooksClass and registers each listed module under
 * its name, as the real host does.
 */
public class DCloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream input = getAssets().open("dcloud_uniplugins.json")) {
            JSONObject list = JSON.parseObject(new String(input.readAllBytes(), "UTF-8"));
            for (Object entry : list.getJSONArray("nativePlugins")) {
                JSONObject plugin = (JSONObject) entry;
                String hooksClass = plugin.getString("hooksClass");
                if (hooksClass != null) {
                    ((AppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance()).onCreate(this);
                }
                JSONArray modules = plugin.getJSONArray("plugins");
                for (int index = 0; modules != null && index < modules.size(); index++) {
                    JSONObject module = modules.getJSONObject(index);
                    if ("module".equals(module.getString("type"))) {
                        WXSDKEngine.registerModule(module.getString("name"), Class.forName(module.getString("class")));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("dcloud_uniplugins.json", e);
        }
    }
}
