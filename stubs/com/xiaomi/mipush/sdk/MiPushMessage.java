package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.Map;

/** Stand-in of a message of Xiaomi's push service, with its custom key-values. */
public class MiPushMessage implements Serializable {

    private final Map<String, String> extra;

    public MiPushMessage(Map<String, String> extra) {
        this.extra = extra;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
