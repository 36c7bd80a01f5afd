/*
 * Requests a detail result from the server and turns the JSON reply into a DetailResponse for a
 * ResponseCallback. Both fetch methods first check connectivity. They then build a form-encoded
 * request with a Salt header and a signed parameter map from buildBaseParams, and enqueue it. The
 * two methods differ only in the extra query parameter they add. The reply body goes through
 * parseDetail, which reads only ret, msg and req_id, and the callback then gets onSuccess, onError
 * with the parsed response, or onError with a local code; the callback may be null and every call
 * to it is guarded.
 */
package com.bytedance.sdk.dp.proguard.api;

import android.text.TextUtils;

import com.bytedance.sdk.dp.core.DevInfo;
import com.bytedance.sdk.dp.proguard.partner.PartnerUtils;
import com.bytedance.sdk.dp.proguard.extra.ExtraParams;
import com.bytedance.sdk.dp.proguard.site.SiteInfo;
import com.bytedance.sdk.dp.proguard.net.HttpClient;
import com.bytedance.sdk.dp.proguard.response.ErrorMessages;
import com.bytedance.sdk.dp.proguard.response.ResponseCallback;
import com.bytedance.sdk.dp.proguard.callback.NetworkCallback;
import com.bytedance.sdk.dp.proguard.http.Request;
import com.bytedance.sdk.dp.proguard.http.Response;
import com.bytedance.sdk.dp.proguard.request.RequestBuilder;
import com.bytedance.sdk.dp.proguard.account.AccountManager;
import com.bytedance.sdk.dp.proguard.urls.ApiUrls;
import com.bytedance.sdk.dp.proguard.bean.DetailResponse;
import com.bytedance.sdk.dp.utils.InnerManager;
import com.bytedance.sdk.dp.utils.JSON;
import com.bytedance.sdk.dp.utils.NetworkUtils;
import com.bytedance.sdk.dp.utils.SignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailApi {

    /**
     * Public entry used by both reply handlers. It copies only the common status fields, so
     * nothing beyond code, message and request id is read from the reply.
     */
    public static DetailResponse parseDetail(JSONObject json) {
        DetailResponse response = parseBaseResponse(json);
        return response;
    }

    /**
     * Sends the draw-style detail request carrying the shared cli_q_extra string. The result
     * arrives asynchronously through the callback, never as a return value. A null callback makes
     * the call fire-and-forget.
     */
    public static void fetchDetail(ResponseCallback<DetailResponse> callback) {
        // Offline short-circuit: with no active network the request is never built, and the
        // callback gets code -4 with its stock message and no response object.
        if (!NetworkUtils.isActive(InnerManager.getContext())) {
            if (callback != null) {
                callback.onError(-4, ErrorMessages.forCode(-4), null);
            }
            return;
        }
        // The Salt header is generated per request and is separate from the nonce and signature
        // placed in the parameters.
        RequestBuilder builder = HttpClient.request()
                .url(ApiUrls.detailUrl())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Salt", SignUtils.generateSalt());
        Map<String, String> params = buildDetailParams();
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
                    // Any Throwable thrown while building the JSON, parsing it or calling back
                    // lands in the catch below and is reported as -2.
                    JSONObject json = JSON.build(body);
                    DetailResponse apiResponse = DetailApi.parseDetail(json);
                    if (apiResponse.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess(apiResponse);
                        }
                    } else {
                        int code = apiResponse.getCode();
                        String message = apiResponse.getMessage();
                        // A server error with an empty msg falls back to the local text for its
                        // ret code. The parsed response is still passed on, so the request id
                        // stays available to the caller.
                        if (TextUtils.isEmpty(message)) {
                            message = ErrorMessages.forCode(code);
                        }
                        if (callback != null) {
                            callback.onError(code, message, apiResponse);
                        }
                    }
                } catch (Throwable th) {
                    // Because onSuccess runs inside the try, an exception thrown by the callback
                    // itself is also reported here as code -2, after onSuccess has already been
                    // entered.
                    if (callback != null) {
                        callback.onError(-2, ErrorMessages.forCode(-2), null);
                    }
                }
            }
        });
    }

    /**
     * Same flow as fetchDetail, except that the caller supplies the partner name. Instead of
     * cli_q_extra, the q_extra parameter carries one group id mapped to one group value.
     */
    public static void fetchDetailWithExtra(String partner, long groupId, int group,
                                            ResponseCallback<DetailResponse> callback) {
        if (!NetworkUtils.isActive(InnerManager.getContext())) {
            if (callback != null) {
                callback.onError(-4, ErrorMessages.forCode(-4), null);
            }
            return;
        }
        RequestBuilder builder = HttpClient.request()
                .url(ApiUrls.detailUrl())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Salt", SignUtils.generateSalt());
        Map<String, String> params = buildDetailParamsWithExtra(partner, groupId, group);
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
                    DetailResponse apiResponse = DetailApi.parseDetail(json);
                    if (apiResponse.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess(apiResponse);
                        }
                    } else {
                        int code = apiResponse.getCode();
                        String message = apiResponse.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            message = ErrorMessages.forCode(code);
                        }
                        if (callback != null) {
                            callback.onError(code, message, apiResponse);
                        }
                    }
                } catch (Throwable th) {
                    if (callback != null) {
                        callback.onError(-2, ErrorMessages.forCode(-2), null);
                    }
                }
            }
        });
    }

    /**
     * Uses the fixed partner key hotsoon_video_detail_draw, then adds cli_q_extra from the query
     * string of the ExtraParams singleton.
     */
    private static Map<String, String> buildDetailParams() {
        Map<String, String> params = buildBaseParams("hotsoon_video_detail_draw");
        ExtraParams extraParams = ExtraParams.getInstance();
        params.put("cli_q_extra", extraParams.toQueryString());
        return params;
    }

    /**
     * Builds q_extra as a JSON object keyed by the decimal group id, whose value is a one-element
     * array; for example groupId 123 and group 4 give {"123":[4]}.
     */
    private static Map<String, String> buildDetailParamsWithExtra(String partner, long groupId,
                                                                  int group) {
        Map<String, String> params = buildBaseParams(partner);
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(group);
        try {
            json.put(String.valueOf(groupId), jsonArray);
        } catch (JSONException e) {
            // ignore
        }
        params.put("q_extra", json.toString());
        return params;
    }

    /**
     * Common signed parameters. The nonce and the value stored as timestamp are both passed to
     * SignUtils.sign with DevInfo.sSecureKey, and those same strings are sent beside the
     * signature, so all three must come from this one call rather than be regenerated.
     */
    private static Map<String, String> buildBaseParams(String partner) {
        String nonce = SignUtils.generateNonce();
        String timestamp = com.bytedance.sdk.openadsdk.core.component.reward.business.s.a_2.o(1000L);
        String signature = SignUtils.sign(nonce, DevInfo.sSecureKey, timestamp);
        Map<String, String> params = new HashMap<>();
        params.put("sdk_version", "5.1.1.0");
        params.put("nonce", nonce);
        params.put("timestamp", timestamp);
        params.put("signature", signature);
        // The raw partner argument is resolved through PartnerUtils.getPartner rather than sent as
        // is.
        params.put("partner", PartnerUtils.getPartner(partner));
        params.put("access_token", AccountManager.getInstance().getAccessToken());
        params.put("siteid", SiteInfo.getInstance().getSiteId());
        return params;
    }

    /**
     * Reads ret into code, msg into message and req_id into request id. isSuccess on the result
     * then decides which callback branch runs.
     */
    private static DetailResponse parseBaseResponse(JSONObject json) {
        DetailResponse response = new DetailResponse();
        response.setCode(JSON.getInt(json, "ret"));
        response.setMessage(JSON.getString(json, "msg"));
        response.setRequestId(JSON.getString(json, "req_id"));
        return response;
    }
}
