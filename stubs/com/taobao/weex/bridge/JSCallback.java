package com.taobao.weex.bridge;

/** Stand-in of the host's callback into the page's script. */
public interface JSCallback {
    /** Hands data to the script once. */
    void invoke(Object data);

    /** Hands data to the script and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
