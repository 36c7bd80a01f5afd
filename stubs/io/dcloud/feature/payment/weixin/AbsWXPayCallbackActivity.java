package io.dcloud.feature.payment.weixin;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/** Stand-in of the host's WeChat pay callback page: it takes WeChat's intent and finishes. */
public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
