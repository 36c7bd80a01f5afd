package com.huawei.hms.push;

/** Stand-in of a message from Huawei's push service. */
public class RemoteMessage {
}
