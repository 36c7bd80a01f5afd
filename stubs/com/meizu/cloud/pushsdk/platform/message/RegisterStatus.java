package com.meizu.cloud.pushsdk.platform.message;

import java.io.Serializable;

/** Stand-in of Meizu's answer to a registration: code "200" with the push id, or a failure. */
public class RegisterStatus implements Serializable {

    private final String code;
    private final String pushId;

    public RegisterStatus(String code, String pushId) {
        this.code = code;
        this.pushId = pushId;
    }

    public String getCode() {
        return code;
    }

    public String getPushId() {
        return pushId;
    }
}
