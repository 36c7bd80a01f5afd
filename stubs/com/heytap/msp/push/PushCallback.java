package com.heytap.msp.push;

/** Stand-in of OPPO's register callback: code 0 with the register id, or a failure. */
public interface PushCallback {
    void onRegister(int responseCode, String registerId);
}
