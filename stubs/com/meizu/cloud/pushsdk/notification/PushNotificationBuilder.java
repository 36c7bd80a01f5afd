package com.meizu.cloud.pushsdk.notification;

/** Stand-in of the builder Meizu's push service shows its notifications with. */
public class PushNotificationBuilder {
}
