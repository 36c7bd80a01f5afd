package com.vivo.push.model;

import java.io.Serializable;
import java.util.Map;

/** Stand-in of a notification message of vivo's push service, with its custom params. */
public class UPSNotificationMessage implements Serializable {

    private final Map<String, String> params;

    public UPSNotificationMessage(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
