package com.taobao.weex.common;

/** Stand-in of the host's registry error. */
public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
