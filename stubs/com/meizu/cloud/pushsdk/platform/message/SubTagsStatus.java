package com.meizu.cloud.pushsdk.platform.message;

/** Stand-in of a status of Meizu's push service that the app's receiver is told. */
public class SubTagsStatus {
}
