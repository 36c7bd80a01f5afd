/*
 * Reads a google-services.json text into the static config map under four fixed keys, taking the
 * first client and that client's first API key; a later call overwrites the same keys.
 */
package a.c.a;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * 读取 google-services.json
 */
public class GoogleServices {

    public static HashMap<String, String> config = new HashMap<>();

    public static void parse(String json) {
        JSONObject root = JSON.parseObject(json);
        JSONObject project = root.getJSONObject("project_info");
        // A missing client array, or an empty one, throws here.
        JSONObject client = root.getJSONArray("client").getJSONObject(0);
        config.put("ApiKey", client.getJSONArray("api_key").getJSONObject(0).getString("current_key"));
        config.put("ApplicationId", client.getJSONObject("client_info").getString("mobilesdk_app_id"));
        config.put("DatabaseUrl", project.getString("firebase_url"));
        config.put("GcmSenderId", project.getString("project_number"));
    }
}
