package com.cytera.usapp.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调Activity，用来接收微信支付回调。
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
