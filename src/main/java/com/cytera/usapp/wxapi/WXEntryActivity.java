package com.cytera.usapp.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信授权回调Activity，用来接收微信授权回调。
 */
public class WXEntryActivity extends AbsWXCallbackActivity {}
