/*
 * Calls the follow-list, follow and unfollow endpoints and converts their JSON replies into
 * FollowListResponse and FollowResponse objects. fetchFollowList and requestFollow each build a
 * form-encoded request with a fresh Salt header, attach a signed parameter map from a private
 * builder, and enqueue it. The outcome reaches a ResponseCallback as onSuccess, as onError with
 * the parsed object, or as onError with code -2 when anything throws. The two reply shapes differ:
 * the list is read from top-level total, cursor, has_more and data, while a follow reply takes its
 * status from code and its details from data. User entries in both go through
 * FeedParser.parseUser.
 */
package com.bytedance.sdk.dp.proguard.api;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bytedance.sdk.dp.core.DevInfo;
import com.bytedance.sdk.dp.proguard.partner.PartnerUtils;
import com.bytedance.sdk.dp.proguard.model.FollowResult;
import com.bytedance.sdk.dp.proguard.model.UserItem;
import com.bytedance.sdk.dp.proguard.vod.VodInfo;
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
import com.bytedance.sdk.dp.proguard.bean.FollowListResponse;
import com.bytedance.sdk.dp.proguard.bean.FollowResponse;
import com.bytedance.sdk.dp.utils.DeviceUtils;
import com.bytedance.sdk.dp.utils.InnerManager;
import com.bytedance.sdk.dp.utils.JSON;
import com.bytedance.sdk.dp.utils.NetworkUtils;
import com.bytedance.sdk.dp.utils.ParamUtils;
import com.bytedance.sdk.dp.utils.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowApi {

    public static FollowListResponse parseFollowList(JSONObject json) {
        return parseFollowListPage(json);
    }

    /**
     * Asynchronous; the result comes back only through the callback.
     */
    public static void fetchFollowList(
            FollowListRequest request,
            ResponseCallback<FollowListResponse> callback
    ) {
        RequestBuilder builder = HttpClient.request()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Salt", SignUtils.generateSalt())
                .url(ApiUrls.followListUrl());
        Map<String, String> params = buildFollowListParams(request);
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
                        // With no callback the whole parse is skipped, so the reply body is never
                        // read.
                        if (callback != null) {
                            try {
                                // The elapsed time covers only JSON building and parsing. It is
                                // recorded under FollowListRsp before the success check, so it is
                                // logged for server errors as well, but not when parsing throws.
                                long startTime = SystemClock.elapsedRealtime();
                                String body = response.body;
                                JSONObject json = JSON.build(body);
                                FollowListResponse
                                        homeResponse =
                                        FollowApi.parseFollowList(json);
                                PerfTracker.record("FollowListRsp",
                                        SystemClock.elapsedRealtime() - startTime);
                                if (homeResponse.isSuccess()) {
                                    callback.onSuccess(homeResponse);
                                } else {
                                    int code = homeResponse.getCode();
                                    String message = homeResponse.getMessage();
                                    // An empty msg falls back to the local text for the code.
                                    if (TextUtils.isEmpty(message)) {
                                        message = ErrorMessages.forCode(code);
                                    }
                                    callback.onError(code, message, homeResponse);
                                }
                            } catch (Throwable th) {
                                callback.onError(-2, ErrorMessages.forCode(-2), null);
                            }
                        }
                    }
                });
    }

    /**
     * The follow flag picks the endpoint: true uses followUrl and false uses unfollowUrl. Headers,
     * parameters and reply handling are otherwise the same for both.
     */
    public static void requestFollow(boolean follow, FeedRequest feedRequest,
                                     ResponseCallback<FollowResponse> callback) {
        RequestBuilder builder = null;
        if (follow) {
            builder = HttpClient.request()
                    .url(ApiUrls.followUrl())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Salt", SignUtils.generateSalt());
        } else {
            builder = HttpClient.request()
                    .url(ApiUrls.unfollowUrl())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Salt", SignUtils.generateSalt());
        }
        Map<String, String> params = buildFollowParams(follow, feedRequest);
        builder.params(params).enqueue(new NetworkCallback<String>() {
            @Override
            public void onFailure(Request request, int code, String error, Throwable throwable) {
                if (callback != null) {
                    callback.onError(code, error, null);
                }
            }

            @Override
            public void onResponse(Request request, Response<String> response) {
                try {
                    String body = response.body;
                    JSONObject json = JSON.build(body);
                    // The error code reported below comes from getStatusCode, which
                    // parseFollowResultData fills from the reply's code field rather than ret.
                    FollowResponse followResponse = FollowApi.parseFollowResult(json);
                    if (followResponse.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess(followResponse);
                        }
                    } else {
                        int code = followResponse.getStatusCode();
                        String message = followResponse.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            message = ErrorMessages.forCode(code);
                        }
                        if (callback != null) {
                            callback.onError(code, message, followResponse);
                        }
                    }
                } catch (Throwable th) {
                    // Parse errors, and exceptions thrown from within the callback, are reported
                    // as code -2 with no response.
                    if (callback != null) {
                        callback.onError(-2, ErrorMessages.forCode(-2), null);
                    }
                }
            }
        });
    }

    /**
     * Adds device and client context on top of the signed fields: OS version, API level, device
     * type and model, network type string and vod version. It also adds the FeedRequest's
     * category, user id and source. The partner is resolved with a null argument, so it does not
     * depend on the request.
     */
    private static Map<String, String> buildFollowParams(boolean follow, FeedRequest request) {
        int osApi = Build.VERSION.SDK_INT;
        String nonce = SignUtils.generateNonce();
        // This value and the nonce are signed together and then sent as timestamp and nonce, so
        // the three values sent must all come from this single computation.
        String timestamp = com.bytedance.sdk.openadsdk.core.component.reward.business.s.a_2.o(1000L);
        String signature = SignUtils.sign(nonce, DevInfo.sSecureKey, timestamp);
        String token = AccountManager.getInstance().getAccessToken();
        Map<String, String> params = new HashMap<>();
        params.put("partner", PartnerUtils.getPartner(null));
        params.put("access_token", token);
        params.put("os_version", DeviceUtils.getOsVersion());
        params.put("sdk_version", "5.1.1.0");
        params.put("vod_version", VodInfo.getVersion());
        params.put("type", DeviceUtils.getDeviceType(InnerManager.getContext()) + "");
        params.put("os", "Android");
        params.put("ac", NetworkUtils.getNetworkTypeString(InnerManager.getContext()));
        params.put("dt", DeviceUtils.getDeviceModel());
        params.put("os_api", osApi + "");
        params.put("signature", signature);
        params.put("timestamp", timestamp);
        params.put("nonce", nonce);
        // category_name and user_id are put even when null, since HashMap accepts null values.
        params.put("category_name", request.categoryName);
        params.put("user_id", request.userId);
        params.put("source", String.valueOf(request.source));
        // from_gid is sent only for positive ids; for example 0 or -1 leaves it out.
        if (request.fromGid > 0) {
            params.put("from_gid", String.valueOf(request.fromGid));
        }
        params.put("siteid", SiteInfo.getInstance().getSiteId());
        return params;
    }

    /**
     * count is clamped to at least 1, so a request left at 0 or negative asks for one item. cursor
     * is sent as is and defaults to 0. order_field and scene go through ParamUtils.addParam rather
     * than a direct put.
     */
    private static Map<String, String> buildFollowListParams(FollowListRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put("count", String.valueOf(Math.max(1, request.getCount())));
        params.put("cursor", String.valueOf(request.getCursor()));
        ParamUtils.addParam("order_field", request.getOrderField(), params);
        ParamUtils.addParam("scene", request.getScene(), params);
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
     * Returns an empty list for a null array. Entries that are not objects, or that
     * FeedParser.parseUser turns into null, are skipped, so the list can be shorter than the
     * array.
     */
    private static List<UserItem> parseUserList(JSONArray array) {
        List<UserItem> list = new ArrayList<>();
        if (array != null) {
            int count = array.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonObject = array.optJSONObject(i);
                if (jsonObject != null) {
                    UserItem user = parseUser(jsonObject);
                    if (user != null) {
                        list.add(user);
                    }
                }
            }
        }
        return list;
    }

    public static FollowResponse parseFollowResult(JSONObject json) {
        return parseFollowResultData(json);
    }

    /**
     * Keeps the raw JSON and reads the top-level code into the response, then copies it into the
     * FollowResult. It then fills user_id, create, description and the nested user_info from data.
     * The result is attached before it is filled, so the response holds the filled object.
     */
    private static FollowResponse parseFollowResultData(JSONObject json) {
        FollowResponse response = new FollowResponse();
        response.setRawJson(json);
        int code = JSON.getInt(json, "code");
        response.setStatusCode(code);
        FollowResult result = new FollowResult();
        response.setFollowResult(result);
        JSONObject data = JSON.getJsonObject(json, "data");
        result.setCode(response.getStatusCode());
        result.setUserId(JSON.getString(data, "user_id"));
        result.setCreate(JSON.getBoolean(data, "create"));
        result.setDescription(JSON.getString(data, "description"));
        JSONObject userInfo = JSON.getJsonObject(data, "user_info");
        result.setUserInfo(parseUser(userInfo));
        return response;
    }

    private static UserItem parseUser(JSONObject json) {
        return FeedParser.parseUser(json);
    }

    /**
     * Paging fields are read from the top level, with cursor as an int, which matches what
     * FollowListRequest.setCursor takes. The users come from the data array.
     */
    private static FollowListResponse parseFollowListPage(JSONObject json) {
        FollowListResponse page = new FollowListResponse();
        page.setRawJson(json);
        page.setTotal(JSON.getInt(json, "total"));
        page.setCursor(JSON.getInt(json, "cursor"));
        page.setHasMore(JSON.getBoolean(json, "has_more"));
        page.setUsers(parseUserList(JSON.getJsonArray(json, "data")));
        return page;
    }
}
