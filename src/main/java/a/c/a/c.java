package a.c.a;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * 读取 google-services.json
 */
public class c {

    public static HashMap<String, String> a = new HashMap<>();

    public static void a(String json) {
        JSONObject config = JSON.parseObject(json);
        JSONObject project = config.getJSONObject("project_info");
        JSONObject client = config.getJSONArray("client").getJSONObject(0);
        a.put("ApiKey", client.getJSONArray("api_key").getJSONObject(0).getString("current_key"));
        a.put("ApplicationId", client.getJSONObject("client_info").getString("mobilesdk_app_id"));
        a.put("DatabaseUrl", project.getString("firebase_url"));
        a.put("GcmSenderId", project.getString("project_number"));
    }
}
