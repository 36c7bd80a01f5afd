/*
 * On a successful registration (response code 0), stores the register id as oppoToken in the
 * shared PushState. If oppoCallback is set, it also passes the id to it, tagged registerOPPO. Any
 * other code changes nothing.
 */
package a.c.a;

import com.alibaba.fastjson.JSONObject;
import com.heytap.msp.push.PushCallback;

/**
 * OPPO 注册回调
 */
public class OppoRegisterCallback implements PushCallback {

    @Override
    public void onRegister(int responseCode, String registerId) {
        if (responseCode == 0) {
            PushState.getInstance().oppoToken = registerId;
            if (PushState.getInstance().oppoCallback != null) {
                JSONObject json = new JSONObject();
                json.put("token", registerId);
                json.put("type", "registerOPPO");
                PushState.getInstance().oppoCallback.invokeAndKeepAlive(json);
            }
        }
    }
}
