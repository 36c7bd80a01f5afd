package a.c.a;

import com.alibaba.fastjson.JSONObject;
import com.heytap.msp.push.PushCallback;

/**
 * OPPO 注册回调
 */
public class a_2 implements PushCallback {

    @Override
    public void onRegister(int responseCode, String registerId) {
        if (responseCode == 0) {
            r.a().f = registerId;
            if (r.a().i != null) {
                JSONObject json = new JSONObject();
                json.put("token", registerId);
                json.put("type", "registerOPPO");
                r.a().i.invokeAndKeepAlive(json);
            }
        }
    }
}
