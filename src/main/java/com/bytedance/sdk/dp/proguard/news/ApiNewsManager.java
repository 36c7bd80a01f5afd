/*
 * Turns an encoded feed string from the host app into a Feed and opens it in either the news
 * detail page or the draw video player. enter runs decrypt, JSON parse, feed parse and
 * required-field checks in that order, stopping at the first failure. It reports -1 to the
 * listener for empty, undecryptable or unparsable data, -2 for missing fields, and 0 once openFeed
 * has started a page. One lazily created instance is shared by all callers.
 */
package com.bytedance.sdk.dp.proguard.news;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.dp.DPWidgetNewsParams;
import com.bytedance.sdk.dp.IDPWidgetFactory;
import com.bytedance.sdk.dp.core.act.DPDrawPlayActivity;
import com.bytedance.sdk.dp.core.act.DPNewsDetailActivity;
import com.bytedance.sdk.dp.core.business.bunewsdetail.NewsDetailParams;
import com.bytedance.sdk.dp.proguard.model.Feed;
import com.bytedance.sdk.dp.proguard.parser.FeedParser;
import com.bytedance.sdk.dp.proguard.report.EnterReporter;
import com.bytedance.sdk.dp.proguard.utils.DataDecryptor;
import com.bytedance.sdk.dp.proguard.utils.SceneUtils;
import com.bytedance.sdk.dp.utils.JSON;
import com.bytedance.sdk.dp.utils.LG;

import java.util.HashMap;

import org.json.JSONObject;

public class ApiNewsManager {
    private ApiNewsManager() {
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static ApiNewsManager instance;

    public static ApiNewsManager getInstance() {
        if (instance == null) {
            synchronized (ApiNewsManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new ApiNewsManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener may be null, so every result call is guarded. newsParams must not be null
     * because openFeed reads its fields directly.
     */
    public void enter(@NonNull DPWidgetNewsParams newsParams, String rawData,
                      IDPWidgetFactory.IEnterListener listener) {
        if (TextUtils.isEmpty(rawData)) {
            if (listener != null) {
                listener.onEnterResult(-1, "传入的数据为空");
            }
            return;
        }

        String jsonStr = DataDecryptor.getInstance().decrypt(rawData);
        if (TextUtils.isEmpty(jsonStr)) {
            if (listener != null) {
                listener.onEnterResult(-1, "数据解密失败");
            }
            return;
        }

        JSONObject objFeed = JSON.build(jsonStr);
        if (objFeed == null) {
            if (listener != null) {
                listener.onEnterResult(-1, "数据解析失败1");
            }
            return;
        }

        Feed feed = FeedParser.parseFeed(objFeed);
        if (feed == null) {
            if (listener != null) {
                listener.onEnterResult(-1, "数据解析失败2");
            }
            return;
        }
        // Setting this before isFeedError makes its isApiStream check pass for every feed that
        // gets this far.
        feed.setApiStream(true);
        feed.setFromUserId(JSON.getString(objFeed, "from_user_id", null));
        // A from_user_type of 0 or an empty from_user_id makes isFeedError reject the feed with
        // code -2.
        feed.setFromUserType(JSON.getInt(objFeed, "from_user_type"));

        if (isFeedError(feed)) {
            if (listener != null) {
                listener.onEnterResult(-2, "缺少必备参数");
            }
            return;
        }

        openFeed(newsParams, feed);
        if (listener != null) {
            listener.onEnterResult(0, "success");
        }
    }

    /**
     * Returns true at the first failed check and logs which one failed. The feed-null branch
     * cannot trigger from enter, which has already returned on a null feed.
     */
    private boolean isFeedError(Feed feed) {
        if (feed == null) {
            LG.d("ApiNewsManager", "isFeedError: feed is null");
            return true;
        }

        if (feed.getFromUserType() == 0) {
            LG.d("ApiNewsManager", "isFeedError: user type is 0");
            return true;
        }

        if (TextUtils.isEmpty(feed.getFromUserId())) {
            LG.d("ApiNewsManager", "isFeedError: user id is null");
            return true;
        }

        if (TextUtils.isEmpty(feed.getCategoryName())) {
            LG.d("ApiNewsManager", "isFeedError: category name is null");
            return true;
        }

        if (!feed.isApiStream()) {
            LG.d("ApiNewsManager", "isFeedError: is not api stream");
            return true;
        }
        LG.d("ApiNewsManager", "isFeedError: false");
        return false;
    }

    private void openFeed(@NonNull DPWidgetNewsParams params, Feed feed) {
        HashMap<String, Object> ext = new HashMap<>();
        // The same ext map is used in both entry reports and is also handed to the draw player.
        ext.put("end_type", params.mIsOutside ? "outside" : "inside");
        // For example, mVideoJumpDraw true with a video feed sends it to the draw player even when
        // isDrawVideo is false.
        boolean openDraw = params.mVideoJumpDraw && feed.isVideo();
        // Feeds that do not go to the draw player open in the news detail page
        if ((!feed.isDrawVideo()) && !openDraw) {
            new EnterReporter(null, "__all__", "news_api", ext)
                    .report(params.mScene);
            DPNewsDetailActivity.start(NewsDetailParams.create()
                    .setOptions(false, 0L)
                    .setFeed(feed)
                    .setCategory(feed.getCategoryName())
                    .setWidgetParams(params));
        } else {
            // The scene's category labels the entry report. An empty result falls back to the
            // fixed draw category.
            String scene = SceneUtils.getCategory(params.mScene);
            if (TextUtils.isEmpty(scene)) {
                scene = "hotsoon_video_detail_draw";
            }
            new EnterReporter(null, scene, "news_api", ext)
                    .report(params.mScene);
            DPDrawPlayActivity.start(feed, params.mNewsDrawAdCodeId, params.mNewsDrawNativeAdCodeId,
                    params.mScene, params.mListener,
                    params.mAdListener, params.mReportTopPadding, ext, params.mDisableLuckView);
        }
    }
}
