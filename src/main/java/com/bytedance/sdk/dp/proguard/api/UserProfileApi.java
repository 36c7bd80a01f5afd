/*
 * Fetches a user profile and maps the JSON reply to a UserProfile for a ResponseCallback.
 * fetchUserProfile builds a form-encoded request with a Salt header and signed parameters from
 * buildProfileParams, then enqueues it. The reply handler parses the body with parseUserProfile
 * and records the parse time under UserProfileRsp. It then reports onSuccess, onError with the
 * profile, or onError with -2 if anything throws.
 */
package com.bytedance.sdk.dp.proguard.api;

import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.sdk.dp.core.DevInfo;
import com.bytedance.sdk.dp.proguard.partner.PartnerUtils;
import com.bytedance.sdk.dp.proguard.site.SiteInfo;
import com.bytedance.sdk.dp.proguard.net.HttpClient;
import com.bytedance.sdk.dp.proguard.net.PerfTracker;
import com.bytedance.sdk.dp.proguard.response.ErrorMessages;
import com.bytedance.sdk.dp.proguard.response.ResponseCallback;
import com.bytedance.sdk.dp.proguard.callback.NetworkCallback;
import com.bytedance.sdk.dp.proguard.http.Request;
import com.bytedance.sdk.dp.proguard.http.Response;
import com.bytedance.sdk.dp.proguard.request.RequestBuilder;
import com.bytedance.sdk.dp.proguard.account.AccountManager;
import com.bytedance.sdk.dp.proguard.urls.ApiUrls;
import com.bytedance.sdk.dp.proguard.bean.UserProfile;
import com.bytedance.sdk.dp.utils.JSON;
import com.bytedance.sdk.dp.utils.SignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserProfileApi {

    public static UserProfile parseUserProfile(JSONObject json) {
        return parseUserProfileData(json);
    }

    /**
     * Takes no request fields from the caller. The parameters carry only the signing values,
     * partner, access token, SDK version and site id.
     */
    public static void fetchUserProfile(
            ResponseCallback<UserProfile> callback
    ) {
        RequestBuilder builder = HttpClient.request()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Salt", SignUtils.generateSalt())
                .url(ApiUrls.userProfileUrl());
        Map<String, String> params = buildProfileParams();
        builder.params(params)
                .enqueue(new NetworkCallback<String>() {
                    @Override
                    public void onFailure(Request r, int code, String error, Throwable th) {
                        if (callback != null) {
                            callback.onError(code, error, null);
                        }
                    }

                    @Override
                    public void onResponse(Request r, Response<String> response) {
                        // With no callback the body is never parsed and nothing is recorded.
                        if (callback != null) {
                            try {
                                long startTime = SystemClock.elapsedRealtime();
                                String body = response.body;
                                JSONObject json = JSON.build(body);
                                UserProfile homeResponse = UserProfileApi.parseUserProfile(json);
                                // Timing covers only JSON building and parsing, and is recorded
                                // whether or not the reply reports success.
                                PerfTracker.record("UserProfileRsp",
                                        SystemClock.elapsedRealtime() - startTime);
                                if (homeResponse.isSuccess()) {
                                    callback.onSuccess(homeResponse);
                                } else {
                                    int code = homeResponse.getCode();
                                    String message = homeResponse.getMessage();
                                    // An empty message falls back to the local text for the code.
                                    if (TextUtils.isEmpty(message)) {
                                        message = ErrorMessages.forCode(code);
                                    }
                                    callback.onError(code, message, homeResponse);
                                }
                            } catch (Throwable th) {
                                // Parse errors and exceptions thrown from within onSuccess both
                                // end here as code -2 with no profile.
                                callback.onError(-2, ErrorMessages.forCode(-2), null);
                            }
                        }
                    }
                });
    }

    /**
     * Signed parameters: the nonce and timestamp that are sent are the same strings passed to
     * SignUtils.sign with DevInfo.sSecureKey. The partner is resolved with a null argument.
     */
    private static Map<String, String> buildProfileParams() {
        Map<String, String> params = new HashMap<>();
        String nonce = SignUtils.generateNonce();
        String timestamp = com.bytedance.sdk.openadsdk.core.component.reward.business.s.a_2.o(1000L);
        String signature = SignUtils.sign(nonce, DevInfo.sSecureKey, timestamp);
        params.put("signature", signature);
        params.put("timestamp", timestamp);
        params.put("nonce", nonce);
        params.put("partner", PartnerUtils.getPartner(null));
        params.put("access_token", AccountManager.getInstance().getAccessToken());
        params.put("sdk_version", "5.1.1.0");
        params.put("siteid", SiteInfo.getInstance().getSiteId());
        return params;
    }

    /**
     * A null json yields an empty UserProfile with no raw JSON. Fields are read with optString and
     * optInt, so missing keys give empty strings and 0 instead of throwing. The avatar is read
     * from the key spelled avator.
     */
    private static UserProfile parseUserProfileData(JSONObject json) {
        UserProfile profile = new UserProfile();
        if (json != null) {
            profile.setRawJson(json);
            profile.setAvatar(json.optString("avator"));
            profile.setBgPic(json.optString("bg_pic"));
            profile.setName(json.optString("name"));
            profile.setTotalDiggCount(json.optInt("total_digg_count"));
            profile.setTotalFollowingCount(json.optInt("total_following_count"));
        }
        return profile;
    }
}
