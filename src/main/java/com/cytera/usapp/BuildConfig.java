package com.cytera.usapp;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.cytera.usapp";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final int VERSION_CODE = 223;
	public static final String VERSION_NAME = "1.3.3";
	public static final String OAK = "YOUR_OAK";
	public static final String UTSVersion = "38374641423845";
}
