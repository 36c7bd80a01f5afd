/*
 * Renders one ad item in a vertical draw feed and plays its video in one of two ways: the holder's
 * own DPPlayerView when checkMixPlayerSupport passes, or otherwise the ad SDK's native view
 * embedded in adFrame. bindData resets the per-item flags and calls loadAd, which requests a MixAd
 * if none is held and then runs bindWithMode to wire the overlay, shake prompt, compliance row,
 * cards and click areas. Progress from either videoListener or the MixAd video listener feeds
 * updateButtonAnimation and updateShakeState, which reveal, recolor and swap the call-to-action
 * views at time thresholds read from DpSettings. Lifecycle calls (onAttached/onDetached,
 * onPageEnter/onPageLeave, releaseAd) stop, pause, resume, detach or tear down playback. The
 * boolean fields are shared by all of these paths, so the order in which they are set matters.
 * Each playback transition is logged through AdEventLogger and forwarded to the scene's
 * IDPAdListener.
 */
package com.bytedance.sdk.dp.proguard.draw;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.embedapplog.AdListenerUtils;
import com.bytedance.sdk.dp.DPWidgetDrawParams;
import com.bytedance.sdk.dp.IDPAdListener;
import com.bytedance.sdk.dp.core.LuckInfo;
import com.bytedance.sdk.dp.core.act.DPBrowserActivity;
import com.bytedance.sdk.dp.core.business.view.DPCircleImage;
import com.bytedance.sdk.dp.core.business.view.DPDrawAdCommLayout;
import com.bytedance.sdk.dp.core.vod.DPPlayerView;
import com.bytedance.sdk.dp.core.vod.PlayerListener;
import com.bytedance.sdk.dp.dpsdk_lite.R;
import com.bytedance.sdk.dp.proguard.ad.AdEventLogger;
import com.bytedance.sdk.dp.proguard.ad.AdKey;
import com.bytedance.sdk.dp.proguard.ad.AdLoader;
import com.bytedance.sdk.dp.proguard.ad.AdManager;
import com.bytedance.sdk.dp.proguard.ad.AdRequest;
import com.bytedance.sdk.dp.proguard.ad.ComplianceInfo;
import com.bytedance.sdk.dp.proguard.ad.MixAd;
import com.bytedance.sdk.dp.proguard.bus.Event;
import com.bytedance.sdk.dp.proguard.bus.EventBus;
import com.bytedance.sdk.dp.proguard.bus.EventListener;
import com.bytedance.sdk.dp.proguard.event.AdFrameEvent;
import com.bytedance.sdk.dp.proguard.image.ImageLoader;
import com.bytedance.sdk.dp.proguard.model.ApiFeedItem;
import com.bytedance.sdk.dp.proguard.report.AdReportHelper;
import com.bytedance.sdk.dp.proguard.settings.DpSettings;
import com.bytedance.sdk.dp.utils.InnerManager;
import com.bytedance.sdk.dp.utils.LG;
import com.bytedance.sdk.dp.utils.PlayControlManager;
import com.bytedance.sdk.dp.utils.ShakeDetector;
import com.bytedance.sdk.dp.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registration with PlayControlManager happens in onAttached and is removed again in both
 * onDetached and releaseAd, so the holder only receives play-control callbacks while it is
 * attached.
 */
public class DrawAdNativeMixHolder extends BaseDrawHolder<ApiFeedItem> implements PlayControlManager.Listener {

    // ==================== View 控件 ====================
    private ImageView playIcon; // 播放按钮
    private ImageView coverView; // 封面图（播放出错时显示）
    private DPPlayerView playerView; // 自定义 SDK 播放器
    private DPDrawAdCommLayout commLayout; // 原生广告通用布局（作者名+文案+头像）
    private RelativeLayout controlLayout; // 控制布局（底部 Margin 调节）
    private ViewGroup smallCardLayout; // 小卡片
    private ViewGroup bigCardLayout; // 大卡片
    private FrameLayout overLayout; // 交互层
    private Button smallCardButton; // 交互层按钮
    private ImageView smallCardIcon; // 交互层图标
    private TextView smallCardTitle; // 交互层标题
    private TextView smallCardDesc; // 交互层描述
    private RelativeLayout shakeBackgroundView; // 摇一摇背景视图
    private ConstraintLayout shakeLayout; // 摇一摇布局
    private ImageView shakeIcon; // 摇一摇图标
    private FrameLayout adFrame; // 广告内部视图嵌入容器
    private LinearLayout sourceLayout; // 来源区域（小卡片上的 "@来源"）
    private Button bigCardButton; // 大卡片按钮
    private Button mainButton; // 小卡片按钮
    private LinearLayout btnV2Layout; // V2 按钮
    private RelativeLayout btnLayout; // 按钮容器
    private LinearLayout complianceLayout; // 合规信息布局
    private View itemView; // 列表项根视图
    /**
     * adView is the SDK view that bindAdInstance puts into adFrame. detachView searches it for a
     * child whose class simple name is EmptyView, stores that child as adRootView and its parent
     * as parentView, so that reattachView can later put the same child back into the same parent.
     */
    private View adView; // 广告原生视图（从 SDK 获取）
    private ViewGroup parentView; // 原父容器（用于 detach/reattach）
    private View adRootView; // EmptyView（detach 的目标）

    // ==================== 外部依赖 ====================
    private MixAd adData; // 广告数据
    private ApiFeedItem adModel; // Feed 流数据
    private DrawAdapter.Listener drawListener; // 外部监听器
    private int sceneType; // 场景类型
    /**
     * Built only when adMode is 2. It is reset at the start of every bindWithMode, and while
     * adMode is 2, updateButtonAnimation hands all progress to it instead of driving the card
     * views.
     */
    private AdStyleHolder subAdHolder; // 样式 Holder（adMode == 2 时使用）
    private AdKey adSlot; // 广告槽位信息
    private DPCircleImage avatarView; // 头像视图
    private ValueAnimator rotateAnimator; // 摇一摇图标旋转动画
    private Animation scaleAnimation; // 播放按钮缩放动画
    private ShakeDetector.ShakeListener countdownListener; // 摇一摇监听器
    private DPWidgetDrawParams drawParams; // 绘图参数（配置如底部 Margin）

    // ==================== 状态标志 ====================
    private boolean smallCardShown, bigCardShown, bigCardFinal; // 按钮/大卡片显示状态
    private boolean isDestroyed; // 是否已销毁
    /**
     * pendingPause is set by pausePlayback and consumed by resumeIfNeeded. playerReady is set in
     * onPrepared and onStart, and adFrame taps are ignored until it is true.
     */
    private volatile boolean pendingPause, playerReady; // 等待恢复 / 播放器就绪
    /**
     * hasStarted is set when the big card is closed and blocks it from reappearing. videoFinished
     * marks that a pause has been reported, so the next resume is reported as a continue.
     * pausedByUser (set in pauseAd) blocks the continue report in onInfo. pendingPlay must be true
     * for onStart to let playback run. needsResume marks the completed or overlay state and
     * suppresses pause reports. isMuted chooses which error-report overload is used.
     */
    private boolean hasStarted, videoFinished, pausedByUser, pendingPlay, pendingClickReport, showReported, needsReload, needsResume, isMuted;
    /**
     * playCount counts native-path completions and replays. When it reaches 2 on a completion, the
     * cards and commLayout are hidden and the count restarts at 0.
     */
    private int position, playCount, adMode; // playCount 用于跟踪播放次数
    /**
     * videoProgress is the furthest position seen and is sent with pause, continue, break and
     * error reports. startTime is simply the latest position and is sent as the progress of an
     * onInfo pause.
     */
    private long startTime, videoProgress;
    private boolean isVisibleToUser;
    /**
     * shakeStarted limits the shake prompt to one showing per bindData. shakeVisible tracks
     * whether the prompt is currently shown. skipNextClick swallows the generic click report
     * caused by the synthetic tap that a shake gesture fires.
     */
    private boolean shakeStarted, shakeVisible, skipNextClick;
    private boolean hasLiveSign;
    private boolean hasCoupon;
    private boolean showFullScreen;

    // ==================== 时间配置（毫秒） ====================
    private int drawMode = 0; // 按钮样式模式
    private long firstPlayStart = 0, firstPlayEnd = 7000; // 模式 1：按钮出现→变色
    private long secondPlayStart = 5000, secondPlayEnd = 7000; // 其他模式：按钮出现→变色
    /**
     * cardShowEnd is compared with the video duration, not with the position. Videos shorter than
     * it skip the timed sequence and show the blue button straight away. All of these defaults are
     * replaced by loadTimingConfig on each bind.
     */
    private long cardShowStart = 12000, cardShowEnd = 14000; // 大卡片出现时间 / 视频时长阈值

    // ==================== 摇一摇配置 ====================
    private boolean shakeEnabled = false; // 摇一摇开关
    /**
     * These defaults stay in effect unless loadShakeConfig finds shake enabled for the item, in
     * which case the start, end and detection interval come from DpSettings.
     */
    private long shakeStart = 3000, shakeEnd = 5000; // 摇一摇显示范围（毫秒）
    private int shakeInterval = 16; // 摇一摇检测参数

    // ==================== 交互层 ====================
    private final InteractionController interactionController = new InteractionController(); // 交互层控制器
    /**
     * The controller calls back here. onOverlayClick replays through the overlay's click handler,
     * and onJump forwards an interaction to the adapter listener.
     */
    private final InteractionController.Callback interactionListener = new InteractionController.Callback() {
        @Override
        public void onOverlayClick() {
            // 触发交互层点击
            if (overLayout != null) overLayout.performClick();
        }

        @Override
        public void onJump() {
            // 通知外部交互
            if (drawListener != null) {
                // The flag is sent with the next overlay-exit report in onUserVisibilityChanged
                // and cleared there, so a jump is credited to the overlay exactly once.
                pendingClickReport = true;
                drawListener.onInteraction(true);
            }
        }
    };

    // ==================== 播放器回调 ====================
    private EventListener eventListener = new EventListener() {
        // Registered in bindAdInstance (native path only) and unregistered in releaseAd.
        // Exceptions are swallowed so that a malformed event cannot break the bus dispatch.
        @Override
        public void onEvent(Event event) {
            try {
                if (event instanceof AdFrameEvent) {
                    AdFrameEvent frameEvent = (AdFrameEvent) event;
                    // Frame events are broadcast to every holder, so only the event whose position
                    // matches this holder's position may hide or show its adFrame.
                    if (position == frameEvent.getPosition()) {
                        adFrame.setVisibility(frameEvent.isHidden() ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Callback for the holder's own player. It is attached in bindVideoPlayer and detached in
     * releaseAd before the player is released.
     */
    private PlayerListener videoListener = new PlayerListener() {
        @Override
        public void onPrepared() {
            playerReady = true;
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void onError(int errorCode, String errorMsg, Throwable e) {
            // 加载封面图
            if (adData != null && !TextUtils.isEmpty(adData.getCoverUrl())) {
                // The ad cover takes the place of the failed video. It is sized at half the screen
                // width and height, with each value passed through px2dp.
                coverView.setVisibility(View.VISIBLE);
                ImageLoader.with(InnerManager.getContext())
                        .load(adData.getCoverUrl())
                        .centerCrop()
                        .resize(UIUtils.px2dp(UIUtils.getScreenWidth(InnerManager.getContext()) / 2.0F), UIUtils.px2dp(UIUtils.getScreenHeight(InnerManager.getContext()) / 2.0F))
                        .tag("draw_video")
                        .into(coverView);
            }

            // 上报播放错误
            if (adData != null && adData.getCustomVideo() != null) {
                // isMuted is set in onStart and cleared in pauseAd. While it is set, the error
                // report also carries the furthest position reached.
                if (isMuted) {
                    adData.getCustomVideo().reportVideoError(videoProgress, errorCode, errorCode);
                } else {
                    adData.getCustomVideo().reportVideoError(errorCode, errorCode);
                }
                AdEventLogger.getInstance().reportPlayError(adSlot, adModel.getGroupId(), true, resolveAdType(adData));
            }

            if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayError();

            // Scene types 1 and 11 route to the grid listener and every other scene to the draw
            // listener. The same selection is repeated in each playback callback below.
            IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
            if (listener != null) listener.onDPAdPlayPause(null);
        }

        @Override
        public void onStart() {
            // 开始播放
            if (drawListener != null) drawListener.onPlayStart();
            // pendingPlay is cleared by pauseAd and pausePlayback. If one of them ran after
            // start() was requested, the late onStart stops the player instead of letting it play,
            // and no start is reported.
            if (!pendingPlay) {
                playerView.stop();
                return;
            }

            if (adData != null && adData.getCustomVideo() != null) {
                adData.getCustomVideo().reportVideoStart();
                if (drawListener != null) drawListener.onItemPlay((Object) adModel);
                notifyPlayStart(adData.getVideoDuration(), adData);
            }

            // A real start begins a fresh pass. Clearing the pause markers and needsResume means
            // the next onInfo pause is reported normally.
            videoFinished = false;
            pausedByUser = false;
            needsResume = false;
            playerReady = true;
            isMuted = true;
            if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayStart();

            IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
            if (listener != null) listener.onDPAdPlayStart(null);
        }

        @Override
        public void onInfo(int completion, int total) {
            // -42：暂停上报；-41：恢复上报
            if (completion == -42 && !needsResume) {
                if (adData != null && adData.getCustomVideo() != null) {
                    adData.getCustomVideo().reportVideoPause(videoProgress);
                    notifyPlayPause(startTime, adData.getVideoDuration(), adData);
                }
                videoFinished = true;
                if (drawListener != null && drawListener.getPlayListener() != null)
                    drawListener.getPlayListener().onPlayPause();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayPause(null);
            } else if (completion == -41 && videoFinished && !pausedByUser) {
                if (adData != null && adData.getCustomVideo() != null) {
                    adData.getCustomVideo().reportVideoContinue(videoProgress);
                    notifyPlayResume(adData);
                    videoFinished = false;
                }
                if (drawListener != null && drawListener.getPlayListener() != null)
                    drawListener.getPlayListener().onPlayContinue();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayContinue(null);
            }
        }

        @Override
        public void onProgress(long currentProgress) {
            // 更新按钮动画与摇一摇
            if (adData != null) {
                // Duration comes from the ad data rather than the player, so the card and shake
                // thresholds are measured against the advertised length.
                updateButtonAnimation(currentProgress, adData.getVideoDuration());
                updateShakeState(currentProgress, adData.getVideoDuration());
            }
            // videoProgress only grows, while startTime follows every tick. After a seek from 8000
            // back to 3000, videoProgress stays 8000 and startTime becomes 3000.
            if (videoProgress < currentProgress) videoProgress = currentProgress;
            startTime = currentProgress;
        }

        @Override
        public void onComplete() {
            // 播放完成
            videoFinished = false;

            // Completion may bring up the overlay and switch the holder into the completed state.
            // The commerce setting also hides the cards so they do not sit on top of the overlay.
            setupOverlayInteraction();
            if (DpSettings.getInstance().isCommerceEnabled()) {
                hideViews();
            }

            // 更新进度 + 上报完成
            if (adData != null) {
                // The furthest position is pinned to the full duration, so any later break or
                // pause report after completion carries the total length.
                videoProgress = adData.getVideoDuration();
                if (adData.getCustomVideo() != null) {
                    adData.getCustomVideo().reportVideoFinish();
                    notifyPlayComplete(adData.getVideoDuration(), adData);
                }
            }

            if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayComplete();

            IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
            if (listener != null) listener.onDPAdPlayComplete(null);
        }
    };

    // ==================== 外部调用入口 ====================

    public void resumeIfNeeded() {
        // 恢复之前暂停的播放
        if (pendingPause && playerView != null) {
            // Only the pause recorded by pausePlayback is undone here. The flag is cleared first
            // so that repeated page-enter calls do not replay this block.
            pendingPause = false;
            // 摇一摇提示仍在显示（未被摇一摇点击收起）时恢复检测
            boolean shakeShowing = shakeLayout.getVisibility() == View.VISIBLE || shakeLayout.getAnimation() != null;
            // Detection is re-registered only while the prompt is still visible or still fading
            // in. pausePlayback unregistered it, and a prompt dismissed by a shake must not listen
            // again.
            if (shakeVisible && shakeShowing && countdownListener != null) {
                ShakeDetector.getInstance().init();
                ShakeDetector.getInstance().register(countdownListener, shakeInterval);
            }
            // Playback restarts only when the interaction controller is not blocking, the own
            // player is in use, and the item is not in the completed state, where a replay goes
            // through the overlay instead.
            if (!interactionController.isBlocking() && checkMixPlayerSupport(adData) && !needsResume) {
                resumePlayback();
            }
        }

        // 恢复交互层
        if (checkMixPlayerSupport(adData)) {
            // The controller is resumed whenever the own player is in use, even when no pause was
            // pending.
            interactionController.resume();
        }
    }

    /**
     * Removing before adding ensures the view is never added twice to the same parent. It is
     * re-added as the last child, and any exception is swallowed.
     */
    public void reattachView() {
        try {
            if (parentView != null && adRootView != null) {
                parentView.removeView(adRootView);
                parentView.addView(adRootView);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Used only on the native path, from onDetached. It takes the SDK's EmptyView out of the
     * hierarchy and remembers where it was so that onAttached can restore it.
     */
    public void detachView() {
        if (adData != null) {
            try {
                adRootView = findEmptyView(adView);
                if (adRootView != null) {
                    ViewParent parent = adRootView.getParent();
                    if (parent instanceof ViewGroup) parentView = (ViewGroup) parent;
                    if (parentView != null && adRootView != null)
                        parentView.removeView(adRootView);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Called from onDetached on the own-player path. It stops rather than pauses, and clears the
     * card latches and shake state so the next attach replays the timed sequence from the start.
     */
    public void pauseAd() {
        pendingPlay = false;
        pausedByUser = true;
        isMuted = false;
        playerView.stop();
        interactionController.stop();
        playIcon.clearAnimation();

        // btnV2Layout is looked up only in bindBigCard, so it stays null until an ad has been
        // bound in normal mode, and the animation clears are skipped.
        if (btnV2Layout != null && bigCardLayout != null) {
            if (drawMode == 1) {
                btnV2Layout.clearAnimation();
            } else {
                mainButton.clearAnimation();
                btnLayout.clearAnimation();
            }
            bigCardLayout.clearAnimation();
        }

        overLayout.setVisibility(View.GONE);
        if (checkMixPlayerSupport(adData)) {
            resetPlayFlags();
            hideViews();
            resetCardFlags();
            stopAnimations();
            // A pause is reported only if one is not already on record and the item is not
            // completed. This avoids a duplicate pause after onInfo or a previous pauseAd.
            if (adData != null && adData.getCustomVideo() != null && !videoFinished && !needsResume) {
                adData.getCustomVideo().reportVideoPause(videoProgress);
                notifyPlayPause(startTime, adData.getVideoDuration(), adData);
            }
        }
        // Outside the completed state, the stop counts as a recorded pause, so a repeated pauseAd
        // does not report again.
        if (!needsResume) videoFinished = true;
    }

    // ==================== 重置 / 停止 ====================

    public void pausePlayback() {
        // Used on page leave. Unlike pauseAd it only pauses the player, so the position is kept.
        // pendingPause is set even when nothing was playing, so that resumeIfNeeded always reacts
        // on return.
        interactionController.pause();
        pendingPlay = false;
        pendingPause = true;
        // 离开页面时停止摇一摇检测，回到页面时恢复
        if (shakeVisible) {
            ShakeDetector.getInstance().unregister();
            ShakeDetector.getInstance().stop();
        }
        if (playerView != null && playerView.isPlaying()) {
            playerView.pause(); // 暂停
            playIcon.clearAnimation();
        }
    }

    /**
     * pendingPlay must be set before start(), because onStart stops the player when the flag is
     * false.
     */
    public void resumePlayback() {
        pendingPlay = true;
        needsResume = false;
        playIcon.clearAnimation();
        playIcon.setVisibility(View.GONE);
        overLayout.setVisibility(View.GONE);
        refreshAndBind();
        // Card visibility is reapplied here because pauseAd and the overlay path hide the cards.
        if (adData != null) updateCardVisibility(adData);

        // 继续播放
        playerView.setLooping(false);
        playerView.start(); // 播放
    }

    private void resetCardFlags() {
        shakeVisible = false;
        skipNextClick = false;
    }

    private void resetPlayFlags() {
        bigCardFinal = false;
        smallCardShown = false;
        bigCardShown = false;
    }

    /**
     * ShakeDetector is a shared singleton, so this unregisters whatever listener is registered,
     * not just this holder's.
     */
    private void stopAnimations() {
        // 摇一摇检测
        ShakeDetector.getInstance().unregister();
        ShakeDetector.getInstance().stop();

        // 摇一摇
        if (rotateAnimator != null) rotateAnimator.cancel();
        if (shakeLayout != null) {
            // 清除淡入动画时不再触发其结束回调（显示上报、旋转）
            if (shakeLayout.getAnimation() != null) shakeLayout.getAnimation().setAnimationListener(null);
            shakeLayout.clearAnimation();
            shakeLayout.setVisibility(View.GONE);
        }
    }

    private void hideViews() {
        if (bigCardLayout != null) bigCardLayout.setVisibility(View.GONE);
        if (btnLayout != null) btnLayout.setVisibility(View.GONE);
        if (btnV2Layout != null) btnV2Layout.setVisibility(View.GONE);
        if (sourceLayout != null) sourceLayout.setVisibility(View.GONE);
    }

    /**
     * A new map is built on each call and stays empty when the slot or ad is missing. The ad's own
     * extras are added last, so they replace same-named keys written by fillParams.
     */
    private Map<String, Object> buildAdExtras() {
        Map<String, Object> extras = new HashMap<>();
        if (adSlot != null && adData != null) {
            AdReportHelper.fillParams(extras, adSlot, adData, adModel);
            Map<String, Object> adDataExtras = adData.getExtras();
            if (adDataExtras != null) extras.putAll(adDataExtras);
        }
        return extras;
    }

    // ===== 来自 BaseDrawHolder 的重写 ==================================

    @Override
    public Object getLayoutId() {
        return R.layout.ttdp_item_draw_video_ad_native;
    }

    @Override
    public void initView(ApiFeedItem model, int pos, @NonNull View root) {
        // initView only caches references. The button and text views inside the cards are looked
        // up later by the bind methods, once an ad is available.
        itemView = root;
        adModel = model;
        position = pos;
        isDestroyed = false;
        playCount = 0;
        videoProgress = 0;
        pendingPlay = false;
        playerReady = false;
        pendingClickReport = false;
        showReported = false;

        playIcon = root.findViewById(R.id.ttdp_draw_item_video_ad_play);
        coverView = root.findViewById(R.id.ttdp_draw_item_video_ad_cover);
        playerView = root.findViewById(R.id.ttdp_draw_item_ad_player);
        adFrame = root.findViewById(R.id.ttdp_draw_item_ad_frame);
        commLayout = root.findViewById(R.id.ttdp_draw_item_ad_comm_layout);
        controlLayout = root.findViewById(R.id.ttdp_draw_item_ad_control_layout);
        smallCardLayout = root.findViewById(R.id.ttdp_draw_item_video_ad_small_card_layout);
        bigCardLayout = root.findViewById(R.id.ttdp_draw_item_video_ad_big_card_layout);
        overLayout = root.findViewById(R.id.ttdp_draw_item_video_ad_over_layout);
        shakeContainer = root.findViewById(R.id.ttdp_draw_item_video_ad_shake_layout);
    }

    private ViewGroup shakeContainer;

    @Override
    public void bindData(boolean full, ApiFeedItem model, int pos, @NonNull View root) {
        // A full rebind resets the player before any new ad is loaded. The flag resets below make
        // a reused holder start clean.
        if (full) playerView.reset();
        adModel = model;
        position = pos;
        isDestroyed = false;
        playCount = 0;
        videoProgress = 0;
        pendingPlay = false;
        playerReady = false;
        hasStarted = false;
        pendingClickReport = false;
        showReported = false;
        // shakeStarted is cleared only here, so replays and overlay restarts within one bind never
        // show the shake prompt again.
        shakeStarted = false;
        resetCardFlags();
        resetPlayFlags();
        // The same bottom offset is later converted to pixels and applied to controlLayout by
        // applyBottomMargin.
        int bottomMargin = DrawLayoutHelper.getBottomOffset(sceneType, drawParams.mBottomOffset);
        commLayout.setBottomOffset(bottomMargin);
        commLayout.setClickDrawListener(drawListener);
        // When set, adFrame is registered as a clickable ad view and taps on it no longer toggle
        // playback.
        showFullScreen = DpSettings.getInstance().isCustomEnabled();
        loadAd(pos);
    }

    @Override
    public void onDetached() {
        // 取消播放控制监听
        super.onDetached();
        // The holder stops receiving play-control callbacks before either detaching the SDK view
        // or stopping the own player.
        PlayControlManager.getInstance().unregister(this);
        isVisibleToUser = false;

        if (!checkMixPlayerSupport(adData)) {
            detachView();
        } else {
            pauseAd();
        }
    }

    @Override
    public void releaseAd() {
        // Full teardown. The ad is destroyed and nulled at the end, so checkMixPlayerSupport
        // returns false afterwards and a later bindData must load a new ad.
        PlayControlManager.getInstance().unregister(this);
        isDestroyed = true;
        videoFinished = false;
        playCount = 0;

        if (adFrame != null) adFrame.removeAllViews();
        interactionController.release();
        EventBus.getInstance().unregister(eventListener);

        if (coverView != null) coverView.setVisibility(View.GONE);
        if (overLayout != null) overLayout.setVisibility(View.GONE);

        hideViews();
        stopAnimations();

        // 上报播放中断
        if (playerReady && !needsResume && checkMixPlayerSupport(adData)) {
            if (adData != null && adData.getCustomVideo() != null) {
                adData.getCustomVideo().reportVideoBreak(videoProgress);
            }
        }

        if (playerView != null) {
            playerView.setVideoListener(null);
            playerView.release();
        }

        if (adData != null) {
            adData.destroy();
            adData = null;
        }

        if (commLayout != null) commLayout.stopMusicAnim();
    }

    @Override
    public void onPageEnter() {
        super.onPageEnter();
        // Marking the holder visible before resumeIfNeeded lets the resume path, and any later
        // bindAdView start, see it as on screen.
        isVisibleToUser = true;
        resumeIfNeeded();
    }

    @Override
    public void onPageLeave() {
        super.onPageLeave();
        isVisibleToUser = false;
        pausePlayback();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // showReported is reset so that onUserVisibilityChanged can send one overlay enter or exit
        // report for this attach.
        PlayControlManager.getInstance().register(this);
        isVisibleToUser = true;
        showReported = false;

        // The own player restarts at once. On the native path, an item that completed while away
        // (needsResume) is rebound to the ad before its EmptyView is put back.
        if (checkMixPlayerSupport(adData)) {
            resumePlayback();
        } else {
            if (needsResume) {
                refreshAndBind();
                if (adData != null) updateCardVisibility(adData);
                bindAdInstance(adData, position);
                needsResume = false;
            }
            reattachView();
        }
    }

    @Override
    public void showAdDialog(Activity activity, MixAd.DialogCallback callback) {
        if (adData != null) adData.showDialog(activity, callback);
    }

    @Override
    public void onVideoResumed() {
        // Playback restarts only when the item is on screen and not already playing. The pause
        // icon is removed first.
        if (!playerView.isPlaying() && isVisibleToUser) {
            playIcon.clearAnimation();
            playIcon.setVisibility(View.GONE);
            playerView.start();
        }
    }

    @Override
    public void onAdHidden() {
        // 空实现
    }

    @Override
    public void onUserVisibilityChanged(boolean visible) {
        super.onUserVisibilityChanged(visible);
        // At most one overlay report is sent per attach or bind, and only while the overlay is
        // shown. For example, leaving after an onJump sends an exit report with the click flag set
        // and then clears it.
        if (!showReported && overLayout != null && overLayout.isShown()) {
            if (visible) {
                AdEventLogger.getInstance().reportOverlayEnter(adSlot, adModel);
            } else {
                AdEventLogger.getInstance().reportOverlayExit(adSlot, adModel, pendingClickReport);
                pendingClickReport = false;
            }
            showReported = true;
        }
    }

// ==================== 布局绑定 ====================

    private void loadAd(int pos) {
        // A reused holder that still holds an ad binds synchronously. Otherwise the ad is
        // requested and binding happens in the callback, and a failed request leaves the item
        // unbound.
        if (adData == null) {
            AdRequest request = AdRequest.create().setAdId(adModel.getAdId()).setFeedItem(adModel);
            AdManager.getInstance().loadAd(adSlot, request, new AdLoader.Callback() {
                @Override
                public void onError(int code, String msg) {
                }

                @Override
                public void onSuccess(List<MixAd> list) {
                    // Results that arrive after releaseAd are dropped, and only the first ad in
                    // the list is used.
                    if (!isDestroyed && list != null && !list.isEmpty()) {
                        adData = list.get(0);
                        // 复用的 Holder 不沿用上一个广告的样式标记
                        hasLiveSign = false;
                        adMode = 0;
                        hasCoupon = false;
                        Map<String, Object> extras = adData.getExtras();
                        if (extras != null) {
                            // The live-sign value must be a Boolean and the type value an Integer.
                            // For the coupon, only the key's presence matters.
                            if (extras.get("open_ad_live_sign") != null) {
                                hasLiveSign = ((Boolean) extras.get("open_ad_live_sign")).booleanValue();
                            }
                            if (extras.get("open_ad_pro_type") != null) {
                                adMode = ((Integer) extras.get("open_ad_pro_type")).intValue();
                            }
                            if (extras.get("open_ad_coupon") != null) {
                                hasCoupon = true;
                            }
                        }
                        bindWithMode(pos);
                    }
                }
            });
            return;
        }
        bindWithMode(pos);
    }

    /**
     * The three config loads must run before the binders, because bindAdView can start playback
     * and updateCardVisibility reads drawMode and cardShowEnd. On a holder's first bind,
     * sourceLayout is still null when bindAdView runs, so only the later setupClickAreas call
     * applies card visibility.
     */
    private void bindWithMode(int pos) {
        applyBottomMargin(); // 底部 Margin 调整
        loadTimingConfig(); // 加载时间配置 + 模式
        loadShakeConfig(); // 摇一摇配置

        // Any style holder from the previous ad is reset before it might be replaced below.
        if (subAdHolder != null) subAdHolder.reset();

        bindAvatar(adData); // 设置头像
        bindOverlay(adData, pos); // 设置交互层
        bindShakeCard(adData); // 设置摇一摇卡片
        bindComplianceInfo(adData); // 设置合规信息
        bindAdView(false, adData, pos); // 设置广告视图

        if (adMode == 2) {
            // 样式模式
            int tempA = DpSettings.getInstance().getStyleA();
            int tempB = DpSettings.getInstance().getStyleB();
            // A coupon without a live sign forces style 3, and otherwise the setting decides. For
            // example, hasCoupon true with hasLiveSign false gives 3, while hasLiveSign true gives
            // getStyleA().
            int style = !hasLiveSign && hasCoupon ? 3 : tempA;
            subAdHolder = new AdStyleBuilder(style, itemView, adData).build();
            subAdHolder.setStyleParam(tempB);
            subAdHolder.setNormalMode(!hasLiveSign);
            subAdHolder.show();
            // The style holder supplies its own clickable and creative views, and the default
            // cards are not bound on this path.
            setupClickAreas(adData, subAdHolder.getClickViews(), subAdHolder.getCreativeViews());
            commLayout.hideInfo();
            // adMode is always 2 in this branch, so this call hides the marquee.
            commLayout.setMarqueeVisible(adMode != 2);
        } else {
            // 普通广告模式
            bindBigCard(adData);
            bindSmallCard(adData);
            bindBigCardLayout(adData);

            // The first list is registered as clickable views and the second as creative views.
            // adFrame joins only in full-screen mode, and drawMode picks which button form is
            // registered.
            List<View> primary = new ArrayList<>();
            if (showFullScreen) primary.add(adFrame);
            primary.add(smallCardLayout);
            primary.add(bigCardLayout);
            primary.add(shakeBackgroundView);

            List<View> secondary = new ArrayList<>();
            secondary.add(drawMode == 1 ? btnV2Layout : mainButton);
            secondary.add(bigCardButton);
            secondary.add(smallCardButton);
            secondary.add(smallCardIcon);
            secondary.add(smallCardTitle);
            secondary.add(smallCardDesc);
            secondary.add(sourceLayout);
            secondary.add(btnLayout);

            setupClickAreas(adData, primary, secondary);
        }
    }

    /**
     * The overlay is the replay entry point. Its click hides itself, resets all card and shake
     * state, clears hasStarted so the big card may show again, and rebinds with resume true so the
     * player is prepared again.
     */
    private void bindOverlay(@NonNull MixAd ad, int pos) {
        ((TextView) overLayout.findViewById(R.id.ttdp_draw_item_video_ad_title)).setText(ad.getTitle());
        ((TextView) overLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc)).setText(ad.getDescription());

        smallCardButton = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn);
        smallCardIcon = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_icon);
        smallCardTitle = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_title);
        smallCardDesc = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc);

        ImageLoader.with(smallCardIcon.getContext())
                .load(ad.getIconUrl())
                .centerCrop()
                .resize(UIUtils.dp2px(30.0F), UIUtils.dp2px(30.0F))
                .tag("draw_video")
                .into(smallCardIcon);

        overLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdEventLogger.getInstance().reportOverlayClick(adSlot, adModel);
                hasStarted = false;
                overLayout.setVisibility(View.GONE);
                hideViews();
                resetPlayFlags();
                stopAnimations();
                resetCardFlags();
                updateCardVisibility(ad);
                bindAdView(true, ad, pos);
            }
        });

        smallCardButton.setText(ad.getButtonText());
    }

    /**
     * The source text gets an "@" prefix, and the small card is always made visible when an ad is
     * bound.
     */
    private void bindSmallCard(@NonNull MixAd ad) {
        ((TextView) smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_source)).setText("@" + ad.getSource());
        TextView title = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc_tv);
        ImageView icon = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_logo);
        title.setText(ad.getDescription());
        icon.setImageBitmap(ad.getAdLogo());
        smallCardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Both button forms live inside smallCardLayout and both are bound here. drawMode later
     * decides which one is shown and animated.
     */
    private void bindBigCard(@NonNull MixAd ad) {
        btnV2Layout = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn_v2);
        ((TextView) smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn_text_v2)).setText(ad.getButtonText());

        mainButton = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn);
        btnLayout = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn_layout);
        mainButton.setText(ad.getButtonText());

        ((TextView) smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_title)).setText(ad.getSource());
        ((TextView) smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc)).setText(ad.getDescription());

        ImageView icon = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_icon);
        ImageLoader.with(icon.getContext())
                .load(ad.getIconUrl())
                .centerCrop()
                .resize(UIUtils.dp2px(30.0F), UIUtils.dp2px(30.0F))
                .tag("draw_video")
                .into(icon);

        sourceLayout = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_source_layout);
    }

    /**
     * Closing the big card sets hasStarted, which stops updateButtonAnimation from bringing the
     * card back during this pass. It also restores the mode's button and the source row.
     */
    private void bindBigCardLayout(@NonNull MixAd ad) {
        bigCardButton = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn);
        ((TextView) bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_title)).setText(ad.getSource());
        ((TextView) bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc)).setText(ad.getDescription());

        ImageView icon = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_icon);
        ImageView closeBtn = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_close);

        ImageLoader.with(icon.getContext())
                .load(ad.getIconUrl())
                .centerCrop()
                .resize(UIUtils.dp2px(30.0F), UIUtils.dp2px(30.0F))
                .tag("draw_video")
                .into(icon);

        // The close icon's touch area is enlarged by 10dp on each side to make it easier to hit.
        UIUtils.expandTouchArea(closeBtn, UIUtils.dp2px(10.0F));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasStarted = true;
                if (drawMode == 1) {
                    btnV2Layout.setVisibility(View.VISIBLE);
                } else {
                    btnLayout.setVisibility(View.VISIBLE);
                }
                sourceLayout.setVisibility(View.VISIBLE);
                bigCardLayout.setVisibility(View.GONE);
                commLayout.setMarqueeVisible(true);
            }
        });

        bigCardButton.setText(ad.getButtonText());
    }

    /**
     * The shake views are cached here for setShakeVisible, and the container is made visible. The
     * prompt inside it stays hidden until the shake window begins.
     */
    private void bindShakeCard(@NonNull MixAd ad) {
        ((TextView) shakeContainer.findViewById(R.id.ttdp_shake_icon_text)).setText(ad.getButtonText());
        shakeIcon = shakeContainer.findViewById(R.id.ttdp_shake_shake_icon);
        shakeBackgroundView = shakeContainer.findViewById(R.id.ttdp_background_shake_view);
        shakeLayout = shakeContainer.findViewById(R.id.ttdp_draw_video_ad_shake_layout);
        shakeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * When compliance info is present, the comment layout is given an extra offset of 44 to make
     * room for the compliance row. Otherwise the extra offset is 0 and the row is hidden.
     */
    private void bindComplianceInfo(MixAd ad) {
        complianceLayout = (LinearLayout) findView(R.id.ttdp_compliance_info_layout);
        final ComplianceInfo compliance = ad.getComplianceInfo();
        if (compliance != null) {
            complianceLayout.setVisibility(View.VISIBLE);
            commLayout.setBottomOffset(DrawLayoutHelper.getBottomOffset(sceneType, drawParams.mBottomOffset), 44);

            ((TextView) complianceLayout.findViewById(R.id.ttdp_compliance_develop_name_tv)).setText(compliance.developerName);
            ((TextView) complianceLayout.findViewById(R.id.ttdp_compliance_app_version_tv)).setText("版本：" + compliance.appVersion);

            TextView funcText = complianceLayout.findViewById(R.id.ttdp_compliance_function_tv);
            View divider = complianceLayout.findViewById(R.id.ttdp_compliance_function_divider);
            // The function link and its divider appear only when a function URL exists.
            if (!TextUtils.isEmpty(compliance.functionUrl)) {
                funcText.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                funcText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DPBrowserActivity.open(compliance.functionUrl);
                    }
                });
            } else {
                funcText.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            TextView permText = complianceLayout.findViewById(R.id.ttdp_compliance_permission_tv);
            permText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission link opens a URL when one is given, and otherwise shows the
                    // permission text in a dialog.
                    if (!TextUtils.isEmpty(compliance.permissionUrl)) {
                        DPBrowserActivity.open(compliance.permissionUrl);
                    } else {
                        PermissionDialog dialog = new PermissionDialog(permText.getContext());
                        dialog.setContent(compliance.permissionContent);
                        dialog.show();
                    }
                }
            });

            complianceLayout.findViewById(R.id.ttdp_compliance_privacy_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DPBrowserActivity.open(compliance.privacyUrl);
                }
            });
        } else {
            complianceLayout.setVisibility(View.GONE);
            commLayout.setBottomOffset(DrawLayoutHelper.getBottomOffset(sceneType, drawParams.mBottomOffset), 0);
        }
    }

    // ==================== 绑定辅助方法 ====================

    private void bindAvatar(@NonNull MixAd ad) {
        // The ad icon is loaded into the avatar with a default head placeholder, and
        // bindAvatarAndMusic puts the same icon into the music image.
        avatarView = commLayout.getAvatarView();
        if (avatarView != null) {
            ImageLoader.with(InnerManager.getContext())
                    .load(ad.getIconUrl())
                    .placeholder(R.drawable.ttdp_head)
                    .centerCrop()
                    .resize(UIUtils.dp2px(30.0F), UIUtils.dp2px(30.0F))
                    .tag("draw_video")
                    .into(avatarView);
        }
        bindAvatarAndMusic(ad);
    }

    private void bindAvatarAndMusic(MixAd ad) {
        if (commLayout.getMusicImgView() != null) {
            ImageLoader.with(InnerManager.getContext())
                    .load(ad.getIconUrl())
                    .placeholder(R.drawable.ttdp_music_avatar_default)
                    .centerCrop()
                    .resize(UIUtils.dp2px(30.0F), UIUtils.dp2px(30.0F))
                    .tag("draw_video")
                    .into(commLayout.getMusicImgView());
        }
    }

    /**
     * On the native path this binds the SDK view and returns. On the own-player path, resume true
     * (the overlay replay) prepares the player again, and playback starts only if this position is
     * current and on screen.
     */
    private void bindAdView(boolean resume, MixAd ad, int pos) {
        if (ad == null) return;

        if (!checkMixPlayerSupport(ad)) {
            bindAdInstance(ad, pos);
            return;
        }

        playerView.setVisibility(View.VISIBLE);
        if (resume) {
            playerView.prepare();
            playerView.setLooping(false);
        }

        bindVideoPlayer(ad);

        if (drawListener.getCurrentPosition() == pos && isVisibleToUser) {
            resumePlayback();
        }
    }

    private void bindVideoPlayer(MixAd ad) {
        if (ad == null) return;

        // Taps are ignored until the player is ready. In the completed state with the player
        // stopped, a tap replays through the overlay. Otherwise it toggles playback, except in
        // full-screen mode, where it returns without toggling.
        adFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playerReady) return;

                if (needsResume && !playerView.isPlaying()) {
                    if (overLayout != null) {
                        overLayout.performClick();
                        return;
                    }
                } else {
                    if (showFullScreen) return;
                    playerView.togglePlay(); // 切换暂停/播放
                }

                playIcon.clearAnimation();

                // The icon follows the player state after the toggle. Resuming restarts the music
                // animation, and pausing shows the scaled play icon and stops the animation.
                if (playerView.isPlaying()) { // 播放中 → 隐藏播放按钮
                    playIcon.setVisibility(View.GONE);
                    refreshAndBind();
                } else { // 已暂停 → 显示播放按钮
                    playIcon.setVisibility(View.VISIBLE);
                    playIcon.startAnimation(getScaleAnimation());
                    commLayout.stopMusicAnim();
                    bindAvatarAndMusic(ad);
                }
            }
        });

        // The listener is attached before the URL is set so that prepare and start callbacks from
        // this URL reach videoListener.
        playerView.setVideoListener(videoListener);
        playerView.setLooping(false);
        playerView.setUrl(ad.getCustomVideo().getVideoUrl(), "");
    }

    /**
     * Native path: frame events and the SDK video callbacks are wired first, and then the SDK view
     * replaces whatever adFrame held before.
     */
    private void bindAdInstance(MixAd ad, int pos) {
        if (ad == null) return;

        EventBus.getInstance().register(eventListener);
        bindAdListeners(ad, pos);

        adView = ad.getAdView();
        if (adView != null) {
            adFrame.removeAllViews();
            adFrame.addView(adView);
        }
    }

    private void bindAdListeners(MixAd ad, int pos) {
        if (ad == null) return;

        // The SDK's video callbacks mirror videoListener, so both paths produce the same reports
        // and listener calls.
        ad.setVideoListener(new MixAd.VideoListener() {
            @Override
            public void onVideoLoad(MixAd ad) {
            }

            @Override
            public void onVideoError(int code, int total) {
                AdEventLogger.getInstance().reportPlayError(adSlot, adModel.getGroupId(), true, resolveAdType(ad));
                if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayError();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayPause(null);
            }

            @Override
            public void onVideoPaused(MixAd ad, long total, long downloaded) {
                // The pause is recorded and reported only outside the completed state. In that
                // state the marker is reverted, so a later continue is treated as a new start.
                videoFinished = true;
                if (commLayout != null) {
                    commLayout.stopMusicAnim();
                    bindAvatarAndMusic(ad);
                }
                if (!needsResume) {
                    notifyPlayPause(total, downloaded, ad);
                } else {
                    videoFinished = false;
                }
                if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayPause();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayPause(null);
            }

            @Override
            public void onProgressUpdate(long progress, long downloaded) {
                // The second value is passed as the duration to both timeline updaters.
                updateButtonAnimation(progress, downloaded);
                updateShakeState(progress, downloaded);
            }

            @Override
            public void onVideoComplete(MixAd ad, long progress) {
                // Completion enters the completed state, which makes onAttached rebind. For
                // example, a completion (count 1), a replay (2) and another completion (3) hide
                // the cards and commLayout and reset the count to 0.
                needsResume = true;
                playCount++;
                if (playCount >= 2) {
                    playCount = 0;
                    hideViews();
                    commLayout.setVisibility(View.GONE);
                }
                // A completion is reported only for the item currently in focus.
                if (drawListener != null && drawListener.getCurrentPosition() == pos) {
                    notifyPlayComplete(progress, ad);
                }
                if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayComplete();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayComplete(null);
            }

            @Override
            public void onVideoStart(MixAd ad) {
                needsReload = true;
                // Progress 0 applies the start-of-video state. A video shorter than cardShowEnd
                // shows the blue button immediately, and in drawMode 1 with a start of 0 the
                // button appears without fading.
                updateButtonAnimation(0, ad.getVideoDuration());
                updateShakeState(0L, ad.getVideoDuration());
                refreshAndBind();

                if (drawListener != null && drawListener.getCurrentPosition() == pos) {
                    notifyPlayStart(ad.getVideoDuration(), ad);
                }
                if (drawListener != null) drawListener.onItemPlay((Object) adModel);
                if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayStart();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayStart(null);
            }

            @Override
            public void onVideoContinue(MixAd ad) {
                refreshAndBind();
                if (adData != null) updateCardVisibility(adData);

                if (drawListener != null && drawListener.getCurrentPosition() == pos) {
                    // If a pause was reported, this counts as a resume. Otherwise the continue is
                    // reported as a fresh start.
                    if (videoFinished) {
                        notifyPlayResume(ad);
                        videoFinished = false;
                    } else {
                        notifyPlayStart(ad.getVideoDuration(), ad);
                    }
                }
                if (drawListener != null && drawListener.getPlayListener() != null) drawListener.getPlayListener().onPlayContinue();

                IDPAdListener listener = sceneType == 1 || sceneType == 11 ? LuckInfo.sGridAdListener : LuckInfo.sDrawAdListener;
                if (listener != null) listener.onDPAdPlayContinue(null);
            }
        });

        // A replay resets all card and shake latches and reapplies visibility. On the native path
        // it also leaves the completed state and reports a new start.
        ad.setReplayListener(new MixAd.ReplayListener() {
            @Override
            public void onReplay() {
                playCount++;
                hideViews();
                resetPlayFlags();
                resetCardFlags();
                if (adData != null) updateCardVisibility(adData);

                if (!checkMixPlayerSupport(adData)) {
                    videoFinished = false;
                    needsResume = false;
                    notifyPlayStart(ad.getVideoDuration(), ad);
                }
            }

            @Override
            public void onReplayFail() {
            }
        });
    }

    // ==================== 模式切换 ====================

    private void setupOverlayInteraction() {
        // The overlay is shown only when the commerce setting is on and the timeout is above 0.
        // With commerce off, the timeout is 0, but modes 1 and 2 still start the controller.
        if (overLayout == null) return;

        boolean hasOverlay = DpSettings.getInstance().isCommerceEnabled();
        int mode = DpSettings.getInstance().getFeedTypeCode();
        int timeout = hasOverlay ? DpSettings.getInstance().getRequestTimeoutMs() : 0;
        boolean isBottom0 = hasOverlay && timeout > 0;

        overLayout.setVisibility(isBottom0 ? View.VISIBLE : View.GONE);

        if (isBottom0) {
            AdEventLogger.getInstance().reportOverlayShow(adSlot, adModel);
        }

        // Feed type 0 and 2 enter the completed state, while type 1 leaves it so a
        // controller-driven replay can play. Any other value leaves needsResume unchanged.
        if (mode == 0) {
            needsResume = true;
        } else if (mode == 1) {
            needsResume = false;
            interactionController.start(interactionListener, mode, timeout);
        } else if (mode == 2) {
            needsResume = true;
            interactionController.start(interactionListener, mode, timeout);
        }
    }

    // ==================== 点击处理 ====================

    private void setupClickAreas(MixAd ad, List<View> clickable, List<View> ctaViews) {
        // The avatar joins the creative views only when tips are enabled. The list passed in is
        // changed in place.
        if (ad == null) return;

        updateCardVisibility(ad); // 更新卡片显示

        if (avatarView != null && DpSettings.getInstance().isTipEnabled()) {
            ctaViews.add(avatarView);
        }

        // Both click callbacks log which area was tapped, add an overlay click report while the
        // overlay is shown, forward the extras to the listener, and stop the shake prompt.
        ad.registerViewForInteraction(adFrame, clickable, ctaViews, new MixAd.InteractionListener() {
            @Override
            public void onAdClicked(View v, MixAd clickedAd) {
                reportClickArea(v, ad);
                if (overLayout != null && overLayout.isShown()) {
                    AdEventLogger.getInstance().reportOverlayAdClick(adSlot, adModel);
                }
                IDPAdListener listener = getAdListener();
                if (listener != null) listener.onDPAdClicked(buildAdExtras());
                stopAnimations();
            }

            @Override
            public void onAdShow(MixAd shownAd) {
                AdEventLogger.getInstance().reportShow(adSlot, adModel.getGroupId(), true, resolveAdType(ad));
                IDPAdListener listener = getAdListener();
                if (listener != null) listener.onDPAdShow(buildAdExtras());
            }

            @Override
            public void onCreativeClick(View v, MixAd clickedAd) {
                reportClickArea(v, ad);
                if (overLayout != null && overLayout.isShown()) {
                    AdEventLogger.getInstance().reportOverlayAdClick(adSlot, adModel);
                }
                IDPAdListener listener = getAdListener();
                if (listener != null) listener.onDPAdClicked(buildAdExtras());

                // A tap on the shake background is logged as a shake click with false, whereas a
                // detected shake reports true from onShake.
                if (v == shakeBackgroundView) {
                    AdEventLogger.getInstance().reportShakeClick(adSlot, ad.getReportInfo(), false);
                }
                stopAnimations();
            }
        });
    }

    /**
     * Views are matched by identity to fixed area labels. An unmatched view reports a null label,
     * except for the one synthetic tap right after a shake, which is dropped because onShake
     * already reported it.
     */
    private void reportClickArea(View v, MixAd ad) {
        if (v == avatarView) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "avatar");
        } else if (v == sourceLayout) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "card_source");
        } else if (v == shakeBackgroundView) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "shake_view");
        } else if (v == bigCardLayout || v == bigCardButton) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "large_card");
        } else if (v == btnLayout || v == mainButton) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "mini_card");
        } else if (v == btnV2Layout) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "learn_more_button");
        } else if (v == adFrame) {
            AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), "full_screen");
        } else {
            if (skipNextClick) {
                skipNextClick = false;
            } else {
                AdEventLogger.getInstance().reportClick(adSlot, null, false, resolveAdType(ad), null);
            }
        }
    }

    // ==================== 动画 ====================

    private void updateButtonAnimation(long progress, long duration) {
        // In style mode all progress goes to the style holder, which must exist because it is
        // built whenever adMode is 2.
        if (adMode == 2) {
            subAdHolder.onProgress(progress, duration);
            return;
        }

        // Example with the defaults (drawMode 0: 5000/7000, big card at 12000, threshold 14000)
        // and a 20000 ms video: the button fades in during 5000–6999, turns blue during
        // 7000–11999, and the big card appears from 12000 unless it was closed. A 10000 ms video
        // is below the threshold, so it only gets the blue button on the first tick.
        if (duration < cardShowEnd) {
            if (!smallCardShown) {
                smallCardShown = true;
                if (drawMode == 1) {
                    btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                    btnV2Layout.setVisibility(View.VISIBLE);
                } else {
                    mainButton.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                    mainButton.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        long start = drawMode == 1 ? firstPlayStart : secondPlayStart;
        long end = drawMode == 1 ? firstPlayEnd : secondPlayEnd;

        if (progress >= start && progress < end) {
            // 展示按钮
            if (!bigCardShown) {
                bigCardShown = true;
                if (drawMode == 1) {
                    btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_dark);
                    // In drawMode 1 the fade is skipped when the window starts at 0, so a button
                    // that is visible from the first frame does not flash.
                    if (start != 0) btnV2Layout.startAnimation(createFadeAnimation(false, null));
                    btnV2Layout.setVisibility(View.VISIBLE);
                } else {
                    mainButton.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg);
                    btnLayout.startAnimation(createFadeAnimation(false, null));
                    btnLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (progress >= end && progress < cardShowStart) {
            // 按钮切换为蓝色背景
            if (!smallCardShown) {
                smallCardShown = true;
                if (drawMode == 1) {
                    btnV2Layout.startAnimation(createFadeAnimation(false, null));
                    btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                } else {
                    mainButton.startAnimation(createFadeAnimation(false, null));
                    mainButton.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                }
            }
        } else if (progress >= cardShowStart && !hasStarted) {
            // 展示大卡片
            if (!bigCardFinal) {
                bigCardFinal = true;
                bigCardLayout.startAnimation(createFadeAnimation(false, null));
                bigCardLayout.setVisibility(View.VISIBLE);
                if (drawMode == 1) {
                    btnV2Layout.setVisibility(View.GONE);
                } else {
                    btnLayout.setVisibility(View.GONE);
                }
                sourceLayout.setVisibility(View.GONE);
                commLayout.setMarqueeVisible(false);
            }
        }
    }

    private void updateShakeState(Long progress, Long duration) {
        // Videos shorter than shakeStart never show the prompt. With the default 3000–5000 window,
        // the first tick in that range shows it and the first tick at or after 5000 hides it.
        if (duration < shakeStart || !shakeEnabled) return;
        if (progress >= shakeStart && progress < shakeEnd) {
            if (!shakeVisible && !shakeStarted) setShakeVisible(true);
        } else if (progress >= shakeEnd && shakeVisible) {
            setShakeVisible(false);
        }
    }

    private void setShakeVisible(Boolean visible) {
        // Repeated calls with the current state do nothing, which keeps the fade and detector
        // registration from running twice.
        if (visible == shakeVisible) return;
        shakeVisible = visible;

        if (visible) {
            shakeStarted = true;
            shakeLayout.startAnimation(createFadeAnimation(false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The prompt only becomes visible, reported and rotating once the fade-in
                    // ends. Detection, however, is registered right away below.
                    shakeLayout.setVisibility(View.VISIBLE);
                    AdEventLogger.getInstance().reportShakeShow(adSlot, adModel);
                    getRotateAnimator(shakeIcon).start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }));

            // The shake listener is created once and reused for every showing within this holder.
            if (countdownListener == null) {
                countdownListener = new ShakeDetector.ShakeListener() {
                    @Override
                    public void onShake() {
                        // The flag must be set before performClick so that reportClickArea drops
                        // the generic report for this synthetic tap.
                        skipNextClick = true;
                        smallCardLayout.performClick();
                        AdEventLogger.getInstance().reportShakeClick(adSlot, adModel, true);
                        stopAnimations();
                    }
                };
            }
            ShakeDetector.getInstance().init();
            ShakeDetector.getInstance().register(countdownListener, shakeInterval);
        } else {
            // Hiding stops the rotation, fades the prompt out before setting it GONE, and ends
            // shake detection immediately.
            if (rotateAnimator != null) rotateAnimator.cancel();
            shakeLayout.clearAnimation();
            shakeLayout.startAnimation(createFadeAnimation(true, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    shakeLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }));
            ShakeDetector.getInstance().unregister();
            ShakeDetector.getInstance().stop();
        }
    }

    @Override
    public void showPlayIcon() {
        // Pauses and shows the scaled play icon only when something is playing. hidePlayIcon below
        // only pauses and leaves the icon as it is.
        if (playerView.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.startAnimation(getScaleAnimation());
            playerView.pause();
        }
    }

    @Override
    public void hidePlayIcon() {
        if (playerView.isPlaying()) playerView.pause();
    }

    // ==================== 工具方法 ====================

    private void applyBottomMargin() {
        int bottomMargin = UIUtils.dp2px(DrawLayoutHelper.getBottomOffset(sceneType, drawParams.mBottomOffset));
        // The dp offset is converted to pixels, negative values are clamped to 0, and the result
        // is capped at half the screen height. On a 2000 px screen, 1200 px becomes 1000.
        bottomMargin = Math.min(bottomMargin < 0 ? 0 : bottomMargin, UIUtils.getScreenHeight(InnerManager.getContext()) / 2);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) controlLayout.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        controlLayout.setLayoutParams(lp);
    }

    private void loadShakeConfig() {
        // The item's own shake flag takes priority, and the global setting is used only when the
        // item leaves it null.
        shakeEnabled = adModel.getShakeEnabled() != null ? adModel.getShakeEnabled() : DpSettings.getInstance().isShakeEnabled();
        if (shakeEnabled) {
            shakeStart = DpSettings.getInstance().getShakeStartMs();
            shakeEnd = DpSettings.getInstance().getShakeEndMs();
            shakeInterval = DpSettings.getInstance().getShakeIntervalMs();
        }
    }

    private void loadTimingConfig() {
        drawMode = DpSettings.getInstance().getDrawMode();
        // Only the window pair for the active mode is reloaded, and the other pair keeps its
        // previous values. The big-card values are always reloaded.
        if (drawMode == 1) {
            firstPlayStart = DpSettings.getInstance().getFirstPlayStartMs();
            firstPlayEnd = DpSettings.getInstance().getFirstPlayEndMs();
        } else {
            secondPlayStart = DpSettings.getInstance().getSecondPlayStartMs();
            secondPlayEnd = DpSettings.getInstance().getSecondPlayEndMs();
        }
        cardShowStart = DpSettings.getInstance().getCardShowStartMs();
        cardShowEnd = DpSettings.getInstance().getCardShowEndMs();
    }

    private void refreshAndBind() {
        // The music animation is restarted and the ad icon is reloaded into the music image.
        commLayout.startMusicAnim();
        if (adData != null) bindAvatarAndMusic(adData);
    }

    private void updateCardVisibility(MixAd ad) {
        // commLayout is always made visible here, which undoes the hide after two completions.
        commLayout.setVisibility(View.VISIBLE);
        commLayout.setMarqueeVisible(adMode != 2);

        if (sourceLayout == null || adMode == 2) return;
        // Short videos get their button and source at once with a blue background. Longer videos
        // only show the source, and the button waits for the timed sequence.
        if (ad.getVideoDuration() < cardShowEnd) {
            if (drawMode == 1) {
                btnV2Layout.setVisibility(View.VISIBLE);
            } else {
                btnLayout.setVisibility(View.VISIBLE);
            }
            sourceLayout.setVisibility(View.VISIBLE);
            if (drawMode == 1) {
                btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
            } else {
                mainButton.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
            }
        } else {
            sourceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each notify helper logs to AdEventLogger and then gives the listener a fresh extras map with
     * the relevant duration or progress added.
     */
    private void notifyPlayStart(long duration, MixAd ad) {
        AdEventLogger.getInstance().reportPlayStart(adSlot, adModel.getGroupId(), true, resolveAdType(ad));
        IDPAdListener listener = getAdListener();
        if (listener != null) {
            Map<String, Object> extras = buildAdExtras();
            AdReportHelper.putDuration(duration, extras);
            listener.onDPAdPlayStart(extras);
        }
    }

    private void notifyPlayPause(long progress, long duration, MixAd ad) {
        AdEventLogger.getInstance().reportPlayPause(adSlot, adModel.getGroupId(), true, resolveAdType(ad));
        IDPAdListener listener = getAdListener();
        if (listener != null) {
            Map<String, Object> extras = buildAdExtras();
            AdReportHelper.putDuration(duration, extras);
            AdReportHelper.putProgress(progress, extras);
            listener.onDPAdPlayPause(extras);
        }
    }

    private void notifyPlayResume(MixAd ad) {
        AdEventLogger.getInstance().reportPlayContinue(adSlot, adModel.getGroupId(), true, resolveAdType(ad));
        IDPAdListener listener = getAdListener();
        if (listener != null) {
            listener.onDPAdPlayContinue(buildAdExtras());
        }
    }

    private void notifyPlayComplete(long duration, MixAd ad) {
        AdEventLogger.getInstance().reportPlayComplete(adSlot, adModel.getGroupId(), true, resolveAdType(ad));
        IDPAdListener listener = getAdListener();
        if (listener != null) {
            Map<String, Object> extras = buildAdExtras();
            AdReportHelper.putDuration(duration, extras);
            listener.onDPAdPlayComplete(extras);
        }
    }

    /**
     * A depth-first search that checks each child before that child's descendants and matches on
     * class simple name. It returns null when the root is not a ViewGroup or when no match exists.
     */
    private View findEmptyView(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if ("EmptyView".equals(child.getClass().getSimpleName())) {
                    return child;
                }
                View found = findEmptyView(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int resolveAdType(MixAd ad) {
        // 0 marks the own-player path and 1 the native SDK path, and this value is sent with every
        // play and show report.
        return !checkMixPlayerSupport(ad) ? 1 : 0;
    }

    private boolean checkMixPlayerSupport(MixAd ad) {
        // Checks run in order: ad, custom video, video URL, then the setting. The log line
        // therefore names the first reason that failed. The result can change after releaseAd
        // nulls adData or when the setting changes.
        if (ad == null) {
            LG.d("DrawHolderAdNativeMix", "mix ad not support tt sdk player, ad is null");
            return false;
        }
        if (ad.getCustomVideo() == null) {
            LG.d("DrawHolderAdNativeMix", "mix ad not support tt sdk player, custom video is null");
            return false;
        }
        if (TextUtils.isEmpty(ad.getCustomVideo().getVideoUrl())) {
            LG.d("DrawHolderAdNativeMix", "mix ad not support tt sdk player, custom video url is null");
            return false;
        }
        if (!DpSettings.getInstance().isSpecialMode()) {
            LG.d("DrawHolderAdNativeMix", "mix ad not support tt sdk player, setting is ad sdk player");
            return false;
        }
        LG.d("DrawHolderAdNativeMix", "mix ad support tt sdk player");
        return true;
    }

    private IDPAdListener getAdListener() {
        // Looks up the listener registered for this slot in AdManager's listener map, and returns
        // null when the map or the slot is missing.
        if (AdManager.getInstance().adListeners != null && adSlot != null) {
            Map<Integer, IDPAdListener> map = AdManager.getInstance().adListeners;
            return (IDPAdListener) AdListenerUtils.find(adSlot, map);
        }
        return null;
    }

    // ==================== 动画构建辅助 ====================

    private Animation createFadeAnimation(Boolean reverse, Animation.AnimationListener listener) {
        Animation anim;
        // reverse true fades from opaque to transparent. A new 500 ms accelerating animation is
        // built on each call, because each caller attaches its own listener.
        if (reverse) {
            anim = new AlphaAnimation(1.0F, 0.0F);
        } else {
            anim = new AlphaAnimation(0.0F, 1.0F);
        }
        if (listener != null) anim.setAnimationListener(listener);
        anim.setDuration(500L);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    private Animation getScaleAnimation() {
        // Built once and reused. It shrinks from 1.5x to normal size around the view's center in
        // 150 ms and holds the final frame.
        if (scaleAnimation == null) {
            scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(150);
            scaleAnimation.setInterpolator(new AccelerateInterpolator());
        }
        return scaleAnimation;
    }

    private Animator getRotateAnimator(View target) {
        if (rotateAnimator == null) {
            // Built once and kept on the target from the first call. It rocks 0→45→0→−45→0 degrees
            // every second and repeats until cancelled.
            rotateAnimator = ObjectAnimator.ofFloat(target, "rotation", 0.0F, 45.0F, 0.0F, -45.0F, 0.0F);
            rotateAnimator.setDuration(1000L);
            rotateAnimator.setRepeatCount(-1);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        return rotateAnimator;
    }

    /**
     * The scene type, slot, adapter listener and draw params are fixed for the holder's lifetime.
     * Every bind uses them for bottom offsets, reporting and listener routing.
     */
    public DrawAdNativeMixHolder(int sceneType, AdKey adSlot, DrawAdapter.Listener listener, DPWidgetDrawParams params) {
        this.sceneType = sceneType;
        this.adSlot = adSlot;
        this.drawListener = listener;
        this.drawParams = params;
    }
}
