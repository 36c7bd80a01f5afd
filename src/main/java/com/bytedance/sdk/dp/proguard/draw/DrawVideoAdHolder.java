/*
 * Binds one sponsored video item in a vertical feed and drives its playback, its timed
 * call-to-action cards, a shake prompt and its event reports. When canPlayWithTtPlayer accepts the
 * ad, the embedded DPPlayerView plays it; otherwise the ad SDK's own view is placed in adFrame.
 * Each route reports start, pause, continue, completion and errors through its own callbacks to
 * AdEventReporter, to the session's IDPAdListener and to a static listener chosen by adType.
 * rebindItem calls bindAd(position), which loads timing settings, fills the views and registers
 * them for clicks. onBindData, onScreenStarted, onHide and onDetach then start, resume, pause or
 * stop play as the page changes, while progress callbacks drive updateButtonAnim and updateTip.
 * Flags such as completed, adPending, playing and hidden are shared by these callbacks to decide
 * which report is due, and releaseAd undoes the bindings and destroys the ad.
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

import com.bytedance.embedapplog.A_2;
import com.bytedance.sdk.dp.DPWidgetDrawParams;
import com.bytedance.sdk.dp.IDPAdListener;
import com.bytedance.sdk.dp.core.LuckInfo;
import com.bytedance.sdk.dp.core.act.DPBrowserActivity;
import com.bytedance.sdk.dp.core.business.view.DPCircleImage;
import com.bytedance.sdk.dp.core.business.view.DPDrawAdCommLayout;
import com.bytedance.sdk.dp.core.vod.DPPlayerView;
import com.bytedance.sdk.dp.core.vod.VideoListener;
import com.bytedance.sdk.dp.dpsdk_lite.R;
import com.bytedance.sdk.dp.proguard.ad.AdEventReporter;
import com.bytedance.sdk.dp.proguard.ad.AdSession;
import com.bytedance.sdk.dp.proguard.ad.AdSessionManager;
import com.bytedance.sdk.dp.proguard.ad.ComplianceInfo;
import com.bytedance.sdk.dp.proguard.ad.DrawAdData;
import com.bytedance.sdk.dp.proguard.bus.BusEvent;
import com.bytedance.sdk.dp.proguard.bus.BusListener;
import com.bytedance.sdk.dp.proguard.bus.BusManager;
import com.bytedance.sdk.dp.proguard.events.AdFrameEvent;
import com.bytedance.sdk.dp.proguard.image.ImageLoader;
import com.bytedance.sdk.dp.proguard.report.AdEventParams;
import com.bytedance.sdk.dp.proguard.settings.DpSettings;
import com.bytedance.sdk.dp.utils.InnerManager;
import com.bytedance.sdk.dp.utils.LG;
import com.bytedance.sdk.dp.utils.ScreenStateManager;
import com.bytedance.sdk.dp.utils.ShakeManager;
import com.bytedance.sdk.dp.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频广告
 */
public class DrawVideoAdHolder extends BaseDrawHolder<DrawItemData> implements ScreenStateManager.Listener {

    /**
     * Besides feeding DrawUtils.getBottomOffset, values 1 and 11 send playback callbacks to
     * LuckInfo.sGridAdListener, and every other value uses LuckInfo.sDrawAdListener.
     */
    private int adType; // 广告类型
    /**
     * Set true by onBindData and onScreenStarted and false by onDetach and onHide. bindVideoAdStub
     * and onScreenResumed start playback only while it is true.
     */
    private boolean visible = false; // 是否可见
    private DrawItemData item;
    /**
     * Key for fetching the ad and the host's IDPAdListener from AdSessionManager. It is also
     * passed to every AdEventReporter call.
     */
    private AdSession adSession;
    private DrawAdapter.Callback drawCallback;
    private DPWidgetDrawParams drawParams;
    private DrawAdData adData;
    /**
     * Set true only by playVideo and cleared by pauseAd, pausePlayback and both bind methods.
     * onRenderStart stops the player while it is false, so a render that did not follow a
     * playVideo call is cancelled before any start is reported.
     */
    private boolean userPaused;
    /**
     * Adapter position of this item; the bus listener matches AdFrameEvent positions against it.
     */
    private int adPosition;
    private ImageView playIcon; // 播放按钮
    private ImageView coverView;
    private DPPlayerView player; // 视频播放器
    private FrameLayout adFrame; // 广告视图
    /**
     * Set when the embedded player prepares or renders its first frame, and cleared on bind. Until
     * it is true, taps on adFrame are ignored and releaseAd sends no break report.
     */
    private volatile boolean playing;
    /**
     * Set only by pausePlayback and cleared only by resumeAd, so resumeAd restarts playback just
     * after a pause that came from hiding the page.
     */
    private volatile boolean paused;
    /**
     * Set by pauseAd and cleared when rendering starts. A continue code from the player is
     * reported only while it is false.
     */
    private boolean hidden;
    private int playCount; // 播放次数
    /**
     * playPosition is the latest progress value and maxPlayPosition the furthest one reached. For
     * example, progress 8000 followed by 3000 leaves them at 3000 and 8000. The maximum goes to
     * the custom video's pause, continue, break and error reports.
     */
    private long playPosition;
    private long maxPlayPosition;
    /**
     * Marks that a pause has been reported. The next resume then reports a continue instead of a
     * start, and pauseAd does not report a second pause. Render start, completion, an SDK replay
     * and release clear it.
     */
    private boolean completed;
    /**
     * Set after a playback has ended, either by SDK completion or by refreshOverLayout codes 0 and
     * 2, and cleared when play starts again. While it is set, pause reports are suppressed and a
     * tap on the idle adFrame replays through overLayout.
     */
    private boolean adPending;
    private boolean videoStarted;
    private DPDrawAdCommLayout commLayout;
    /**
     * True from render start until pauseAd. onError uses it to choose the reportVideoError form
     * that carries maxPlayPosition.
     */
    private boolean fullScreenAd;
    /**
     * Read from DpSettings.isCustomEnabled on each rebind. When true, adFrame is registered as an
     * ad view and taps on it no longer toggle play.
     */
    private boolean showFrameAd = false;
    /**
     * Shown by refreshOverLayout after the embedded player finishes. Tapping it resets the cards
     * and replays through bindVideoAdStub.
     */
    private FrameLayout overLayout; // 辅助的广告覆盖
    private ImageView overIcon;
    private Button overBtn; // 辅助的广告操作按钮
    private TextView overTitle; // 辅助的广告标题
    private TextView overDesc; // 辅助的广告描述

    /**
     * A value of 1 selects the btnV2Layout button and the darkStartMs/darkEndMs window; any other
     * value uses smallCardBtn and the altDark pair. loadConfig sets it from settings on each bind.
     */
    private int adMode = 0;
    /**
     * Times in milliseconds that drive updateButtonAnim; loadConfig overwrites these defaults on
     * each bind. bigCardStartMs is compared with the video duration, the others with the playback
     * position. With the defaults and adMode 0, a 20000 ms video shows the first button style from
     * 5000 to 7000, the second from 7000 to 12000, and the big card from 12000 on.
     */
    private long darkStartMs = 0L;
    private long darkEndMs = 7000L;
    private long altDarkStartMs = 5000L;
    private long altDarkEndMs = 7000L;
    private long blueStartMs = 12000L;
    private long bigCardStartMs = 14000L;
    /**
     * Its bottom margin is set by updateControlMargin from the host's bottom offset.
     */
    private RelativeLayout controlLayout;
    private LinearLayout btnV2Layout;
    private LinearLayout sourceLayout;

    /**
     * The small-card controls and the big card are looked up in bindCardStatic and bindBigCard, so
     * they can be used only after bindAd has run for an ad.
     */
    private RelativeLayout smallCardBtnLayout;
    private Button smallCardBtn;
    private Button bigCardBtn;
    private ViewGroup smallCardLayout;
    private ViewGroup bigCardLayout;
    /**
     * One-shot flags for the steps of updateButtonAnim. resetCardReportState clears btnDarkShown,
     * btnBlueShown and bigCardAnimated for a new play. bigCardShown records that the user closed
     * the big card and is cleared only by a rebind or an overLayout replay.
     */
    private boolean btnDarkShown;
    private boolean btnBlueShown;
    private boolean bigCardShown;
    private boolean bigCardAnimated;
    private DPCircleImage avatarView;
    private RelativeLayout shakeBackground;
    /**
     * adView is the ad SDK's view placed in adFrame. emptyView and parentGroup remember the child
     * removed by detachCardView so that restoreCardView can add it back.
     */
    private View adView;
    private View emptyView;
    private ViewGroup parentGroup;
    private ViewGroup shakeContainer;

    /**
     * Shake-prompt window: when enabled, the prompt shows from countdownStartMs and hides from
     * countdownEndMs of playback. countdownShown limits it to one showing per bind, and tipShown
     * holds its current state. skipNextClick keeps the click triggered by a shake out of the
     * generic click report.
     */
    private boolean countdownEnabled = false;
    private long countdownStartMs = 3000L;
    private long countdownEndMs = 5000L;
    private boolean countdownShown = false;
    private boolean tipShown = false;
    private boolean skipNextClick = false;
    private ConstraintLayout shakeLayout;
    private ImageView shakeIcon;

    /**
     * Passed to ShakeManager.setCallback. initConfig replaces it from settings only when the
     * prompt is enabled.
     */
    private int shakeSensitivity = 16;

    /**
     * scaleAnimation and rotateAnimator are built on first use and then reused by later calls.
     */
    private Animation scaleAnimation;
    private ShakeManager.Callback shakeCallback;
    private ValueAnimator rotateAnimator;
    /**
     * Started by refreshOverLayout after embedded playback ends, and paused, resumed, cancelled
     * and released along with playback. resumeAd does not restart play while it is counting.
     */
    private final ShakeController shakeController = new ShakeController();
    private LinearLayout complianceLayout;
    /**
     * Callbacks for shakeController: a replay acts as a tap on overLayout, and next asks the
     * adapter to scroll to the following item.
     */
    private final ShakeController.Callback shakeListener = new ShakeController.Callback() {
        @Override
        public void onReplay() {
            if (overLayout != null) {
                overLayout.performClick();
            }
        }

        @Override
        public void onNext() {
            if (drawCallback != null) {
                drawCallback.scrollToNext(true);
            }
        }
    };

    /**
     * Only stores its arguments. Views and ad data are attached later by bindItem and rebindItem.
     */
    public DrawVideoAdHolder(int adType, AdSession adSession, DrawAdapter.Callback drawCallback,
                             DPWidgetDrawParams drawParams) {
        this.adType = adType;
        this.adSession = adSession;
        this.drawCallback = drawCallback;
        this.drawParams = drawParams;
    }

    /**
     * Starts the embedded player. userPaused must be set before start so that onRenderStart
     * accepts the render. adPending is cleared so that taps toggle play again, and the cards are
     * shown again because a previous completion or pause may have hidden them.
     */
    public void playVideo() {
        userPaused = true;
        adPending = false;
        playIcon.clearAnimation();
        playIcon.setVisibility(View.GONE);
        overLayout.setVisibility(View.GONE);
        refreshMusicInfo();
        if (adData != null) {
            showCardViews(adData);
        }
        // Looping is off, so each pass ends in onCompletion, which shows the over layout and sends
        // the completion reports.
        player.setLooping(false);
        player.start();
    }

    /**
     * Fully stops the embedded player when the item leaves the screen. On the embedded route it
     * also resets the card and prompt state and reports a pause, unless one was already reported
     * or the play had ended. Afterwards completed is set, unless a replay is pending, so a
     * repeated call reports nothing more.
     */
    public void pauseAd() {
        userPaused = false;
        hidden = true;
        fullScreenAd = false;
        player.stop();
        shakeController.cancel();
        playIcon.clearAnimation();

        // Both views are assigned by the card binds, so this check skips clearing animations when
        // no ad was ever bound.
        if (btnV2Layout != null && bigCardLayout != null) {
            if (adMode == 1) {
                btnV2Layout.clearAnimation();
            } else {
                smallCardBtn.clearAnimation();
                smallCardBtnLayout.clearAnimation();
            }
            bigCardLayout.clearAnimation();
        }
        overLayout.setVisibility(View.GONE);
        if (canPlayWithTtPlayer(adData)) {
            resetCardReportState();
            hideCardViewsStatic();
            resetCountdownReports();
            releaseShakeReport();
            if (adData != null) {
                // Skipped when a pause was already reported (completed) or the pass had finished
                // (adPending), so no duplicate pause is sent.
                if (adData.getCustomVideo() != null && !completed && !adPending) {
                    adData.getCustomVideo().reportVideoPause(maxPlayPosition);
                    reportPlayPause(playPosition, adData.getVideoDuration(), adData);
                }
            }
        }
        if (!adPending) {
            completed = true;
        }
    }

    /**
     * Temporary pause when the page is hidden; paused lets resumeAd restart play later. Only the
     * embedded player is touched.
     */
    public void pausePlayback() {
        shakeController.pause();
        userPaused = false;
        paused = true;
        if (player != null && player.isPlaying()) {
            player.pause();
            playIcon.clearAnimation();
        }
    }

    /**
     * Screen-level pause that also shows the pulsing play icon, unlike onScreenStopped, which
     * pauses without changing the icon.
     */
    @Override
    public void onScreenPaused() {
        if (player.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.startAnimation(createScaleAnimation());
            player.pause();
        }
    }

    @Override
    public void onScreenStopped() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Builds the wobble once: rotation through 0, 45, 0, -45 and 0 degrees over 1000 ms, repeating
     * without end. It stays bound to the first view passed, so later calls return the same
     * animator whatever the argument.
     */
    private Animator createRotateAnimator(View view) {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 45f, 0f, -45f, 0f);
            rotateAnimator.setDuration(1000);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        return rotateAnimator;
    }

    /**
     * On the ad SDK route only the EmptyView is detached; the embedded route goes through pauseAd.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ScreenStateManager.getInstance().unregister(this);
        visible = false;
        if (!canPlayWithTtPlayer(adData)) {
            detachCardView();
            return;
        }
        pauseAd();
    }

    @Override
    public void onHide() {
        super.onHide();
        visible = false;
        pausePlayback();
    }

    /**
     * Removes the ad view's EmptyView child and remembers both the child and its parent so that
     * restoreCardView can attach it again on the next bind. Does nothing without ad data, and any
     * exception is swallowed.
     */
    public void detachCardView() {
        if (adData == null) {
            return;
        }
        try {
            emptyView = findEmptyView(adView);
            if (emptyView != null) {
                ViewParent parent = emptyView.getParent();
                if (parent instanceof ViewGroup) {
                    // If the parent is not a ViewGroup, parentGroup keeps whatever value it held
                    // from an earlier call.
                    parentGroup = (ViewGroup) parent;
                }
                if (parentGroup != null) {
                    if (emptyView != null) {
                        parentGroup.removeView(emptyView);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    // 在广告视图中递归查找 EmptyView
    private View findEmptyView(View view) {
        // Depth-first and pre-order: each child is tested before its own children, and the first
        // match in child order wins. A view that is not a ViewGroup yields null.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                // Matching uses the simple class name, so a class named EmptyView in any package
                // matches.
                if ("EmptyView".equals(childView.getClass().getSimpleName())) {
                    return childView;
                }
                View found = findEmptyView(childView);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Re-attaches the EmptyView removed by detachCardView. Removing it first means addView never
     * gets a view that still has a parent, which Android rejects; the view ends up as the parent's
     * last child.
     */
    public void restoreCardView() {
        try {
            if (parentGroup != null) {
                if (emptyView != null) {
                    parentGroup.removeView(emptyView);
                    parentGroup.addView(emptyView);
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Restarts embedded play only after pausePlayback, and not while shakeController is counting
     * or a replay is pending. On the embedded route, shakeController resumes whether or not play
     * restarts.
     */
    public void resumeAd() {
        if (paused && player != null) {
            paused = false;
            if (!shakeController.isCounting() && canPlayWithTtPlayer(adData) && !adPending) {
                playVideo();
            }
        }
        if (canPlayWithTtPlayer(adData)) {
            shakeController.resume();
        }
    }

    @Override
    public void onScreenResumed() {
        // Restarts playback directly when the item is visible. Unlike playVideo, it leaves
        // userPaused and the cards as they are.
        if (!player.isPlaying() && visible) {
            playIcon.clearAnimation();
            playIcon.setVisibility(View.GONE);
            player.start();
        }
    }

    @Override
    public void onScreenStopStub() {

    }

    /**
     * Marks the item visible and resumes it; resumeAd decides whether play actually restarts.
     */
    @Override
    public void onScreenStarted() {
        super.onScreenStarted();
        visible = true;
        resumeAd();
    }

    /**
     * Resets the per-play counters and looks up the item views. It must run before rebindItem,
     * because every later bind writes into these views.
     */
    @Override
    public void bindItem(DrawItemData item, int position, @NonNull View itemView) {
        this.item = item;
        adPosition = position;
        playCount = 0;
        maxPlayPosition = 0;
        userPaused = false;
        playing = false;
        playIcon = itemView.findViewById(R.id.ttdp_draw_item_video_ad_play);
        coverView = itemView.findViewById(R.id.ttdp_draw_item_video_ad_cover);
        player = itemView.findViewById(R.id.ttdp_draw_item_ad_player);
        adFrame = itemView.findViewById(R.id.ttdp_draw_item_ad_frame);
        commLayout = itemView.findViewById(R.id.ttdp_draw_item_ad_comm_layout);
        controlLayout = itemView.findViewById(R.id.ttdp_draw_item_ad_control_layout);
        smallCardLayout = itemView.findViewById(R.id.ttdp_draw_item_video_ad_small_card_layout);
        bigCardLayout = itemView.findViewById(R.id.ttdp_draw_item_video_ad_big_card_layout);
        overLayout = itemView.findViewById(R.id.ttdp_draw_item_video_ad_over_layout);
        shakeContainer = itemView.findViewById(R.id.ttdp_draw_item_video_ad_shake_layout);
    }

    @Override
    public void onBindData() {
        // Registers for screen events and starts the item. On the embedded route it plays at once.
        // On the SDK route, if a completion left adPending set, the SDK view is bound again and
        // the cards are shown again. The EmptyView removed on detach is then re-attached.
        super.onBindData();
        ScreenStateManager.getInstance().register(this);
        visible = true;
        if (canPlayWithTtPlayer(adData)) {
            playVideo();
            return;
        }
        if (adPending) {
            refreshMusicInfo();
            if (adData != null) {
                showCardViews(adData);
            }
            bindAdContent(adData, adPosition);
            adPending = false;
        }
        restoreCardView();
    }

    /**
     * Resets per-item state for a new or recycled item, including the big-card and prompt flags.
     * It then sets the bottom offset and click listener on commLayout and binds the ad; firstBind
     * also resets the player.
     */
    @Override
    public void rebindItem(boolean firstBind, DrawItemData item, int position, @NonNull View itemView) {
        if (firstBind) {
            player.reset();
        }
        this.item = item;
        adPosition = position;
        playCount = 0;
        maxPlayPosition = 0;
        userPaused = false;
        playing = false;
        bigCardShown = false;
        countdownShown = false;
        resetCountdownReports();
        resetCardReportState();
        // DrawUtils picks the offset in dp from the ad type and the host's bottom offset.
        int bottomOffset = DrawUtils.getBottomOffset(adType, drawParams.mBottomOffset);
        commLayout.setBottomOffset(bottomOffset);
        commLayout.setClickDrawListener(drawCallback);
        showFrameAd = DpSettings.getInstance().isCustomEnabled();
        bindAd(position);
    }

    /**
     * Fills the big card with the title, description, a 30 dp icon and the button text, and wires
     * its close button.
     */
    private void bindBigCard(@NonNull DrawAdData ad) {
        bigCardBtn = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn);
        TextView titleTv = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_title);
        titleTv.setText(ad.getTitle());
        TextView descTv = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc);
        descTv.setText(ad.getDescription());
        ImageView iconIv = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_icon);
        View closeIv = bigCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_close);
        ImageLoader.with(iconIv.getContext()).load(ad.getIconUrl()).centerCrop()
                .resize(UIUtils.dp2px(30), UIUtils.dp2px(30))
                .tag("draw_video")
                .into(iconIv);
        // Widens the close button's touch area by 10 dp on each side.
        UIUtils.expandTouchArea(closeIv, UIUtils.dp2px(10));
        // Closing sets bigCardShown so that updateButtonAnim does not show the card again during
        // this play. It also brings back the small button for the current adMode, the source line
        // and the marquee.
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigCardShown = true;
                if (adMode == 1) {
                    btnV2Layout.setVisibility(View.VISIBLE);
                } else {
                    smallCardBtnLayout.setVisibility(View.VISIBLE);
                }
                sourceLayout.setVisibility(View.VISIBLE);
                bigCardLayout.setVisibility(View.GONE);
                commLayout.setMarqueeVisible(true);
            }
        });
        bigCardBtn.setText(ad.getButtonText());
    }

    /**
     * Chooses the route for most decisions in this class. It returns true only when the ad exists,
     * has a custom video with a non-empty URL, and DpSettings.isSpecialMode is on. The result is
     * recomputed on every call, and each failed check is logged.
     */
    private boolean canPlayWithTtPlayer(DrawAdData ad) {
        if (ad == null) {
            LG.d("DrawHolderAdNative", "ad not support tt sdk player, ad is null");
            return false;
        }
        if (ad.getCustomVideo() == null) {
            LG.d("DrawHolderAdNative", "ad not support tt sdk player, custom video is null");
            return false;
        }
        if (TextUtils.isEmpty(ad.getCustomVideo().getVideoUrl())) {
            LG.d("DrawHolderAdNative", "ad not support tt sdk player, custom video url is null");
            return false;
        }
        if (!DpSettings.getInstance().isSpecialMode()) {
            LG.d("DrawHolderAdNative", "ad not support tt sdk player, setting is ad sdk player");
            return false;
        }
        LG.d("DrawHolderAdNative", "ad support tt sdk player");
        return true;
    }

    /**
     * Each report method sends the event to AdEventReporter with the route code, then to the
     * session's IDPAdListener with a fresh parameter map. Continue adds no extra fields, start and
     * complete add the duration, and pause adds both duration and progress.
     */
    private void reportPlayContinue(DrawAdData ad) {
        AdEventReporter.getInstance().reportVideoContinue(adSession, null, false, resolveAdTypeCode(ad));
        IDPAdListener adListener = getAdListener();
        if (adListener != null) {
            adListener.onDPAdPlayContinue(buildEventParams());
        }
    }

    private void reportPlayStart(long time, DrawAdData ad) {
        AdEventReporter.getInstance().reportVideoStart(adSession, null, false, resolveAdTypeCode(ad));
        IDPAdListener adListener = getAdListener();
        if (adListener != null) {
            Map<String, Object> extraMap = buildEventParams();
            AdEventParams.putDuration(time, extraMap);
            adListener.onDPAdPlayStart(extraMap);
        }
    }

    private void reportPlayComplete(long duration, DrawAdData ad) {
        AdEventReporter.getInstance().reportVideoOver(adSession, null, false, resolveAdTypeCode(ad));
        IDPAdListener adListener = getAdListener();
        if (adListener != null) {
            Map<String, Object> extraMap = buildEventParams();
            AdEventParams.putDuration(duration, extraMap);
            adListener.onDPAdPlayComplete(extraMap);
        }
    }

    private void reportPlayPause(long time, long duration, DrawAdData ad) {
        AdEventReporter.getInstance().reportVideoPause(adSession, null, false, resolveAdTypeCode(ad));
        IDPAdListener adListener = getAdListener();
        if (adListener != null) {
            Map<String, Object> extraMap = buildEventParams();
            AdEventParams.putDuration(duration, extraMap);
            AdEventParams.putProgress(time, extraMap);
            adListener.onDPAdPlayPause(extraMap);
        }
    }

    /**
     * Loads the ad icon into the music image as a 30 dp square with a default placeholder. It is
     * skipped when commLayout has no music view.
     */
    private void loadMusicIcon(DrawAdData ad) {
        if (commLayout.getMusicImgView() != null) {
            ImageLoader.with(InnerManager.getContext()).load(ad.getIconUrl())
                    .placeholder(R.drawable.ttdp_music_avatar_default)
                    .centerCrop()
                    .resize(UIUtils.dp2px(30), UIUtils.dp2px(30))
                    .tag("draw_video")
                    .into(commLayout.getMusicImgView());
        }
    }

    /**
     * Binds both button variants, btnV2Layout and smallCardBtn, with the same button text so that
     * adMode can pick one later. It also fills the title, description and icon and keeps
     * sourceLayout for the visibility changes.
     */
    private void bindCardStatic(@NonNull DrawAdData ad) {
        btnV2Layout = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn_v2);
        TextView btBtn = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn_text_v2);
        btBtn.setText(ad.getButtonText());

        smallCardBtn = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn);
        smallCardBtnLayout = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn_layout);
        smallCardBtn.setText(ad.getButtonText());
        TextView titleTv = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_title);
        titleTv.setText(ad.getTitle());
        TextView descTv = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc);
        descTv.setText(ad.getDescription());
        ImageView iconIv = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_icon);
        ImageLoader.with(iconIv.getContext()).load(ad.getIconUrl()).centerCrop()
                .resize(UIUtils.dp2px(30), UIUtils.dp2px(30))
                .tag("draw_video")
                .into(iconIv);

        sourceLayout = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_source_layout);
    }

    /**
     * Sets the source line to the title prefixed with @ and fills in the description and the ad
     * logo bitmap, then shows the small card.
     */
    private void bindSubtitleStatic(@NonNull DrawAdData ad) {

        TextView sourceTv = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_source);
        sourceTv.setText("@" + ad.getTitle());

        TextView subTv = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc_tv);
        ImageView logoIv = smallCardLayout.findViewById(R.id.ttdp_draw_item_video_ad_logo);
        subTv.setText(ad.getDescription());
        logoIv.setImageBitmap(ad.getAdLogo());

        smallCardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes a bind. The break report must come before player.release and adData.destroy because
     * it reads adData. It is sent only for an embedded play that had started and not finished.
     */
    @Override
    public void releaseAd() {
        ScreenStateManager.getInstance().unregister(this);
        completed = false;
        playCount = 0;
        if (adFrame != null) {
            adFrame.removeAllViews();
        }
        shakeController.release();
        BusManager.getInstance().unregister(eventListener);
        if (coverView != null) {
            coverView.setVisibility(View.GONE);
        }
        if (overLayout != null) {
            overLayout.setVisibility(View.GONE);
        }
        hideCardViewsStatic();
        releaseShakeReport();
        if (playing && !adPending && canPlayWithTtPlayer(adData)) {
            if (adData != null && adData.getCustomVideo() != null) {
                adData.getCustomVideo().reportVideoBreak(maxPlayPosition);
            }
        }
        if (player != null) {
            player.setVideoListener(null);
            player.release();
        }
        if (adData != null) {
            adData.destroy();
            adData = null;
        }
        if (commLayout != null) {
            commLayout.stopMusicAnim();
        }
    }

    @Override
    public Object getLayoutId() {
        return R.layout.ttdp_item_draw_video_ad_native;
    }

    /**
     * Sets the prompt text to the button text and keeps the icon, background and inner layout. The
     * container is shown here, while setTipVisible controls the inner shakeLayout.
     */
    private void bindShakeStatic(@NonNull DrawAdData ad) {
        TextView tipTv = shakeContainer.findViewById(R.id.ttdp_shake_icon_text);
        tipTv.setText(ad.getButtonText());
        shakeIcon = shakeContainer.findViewById(R.id.ttdp_shake_shake_icon);
        shakeBackground = shakeContainer.findViewById(R.id.ttdp_background_shake_view);
        shakeLayout = shakeContainer.findViewById(R.id.ttdp_draw_video_ad_shake_layout);
        shakeContainer.setVisibility(View.VISIBLE);
    }

    // 0：由 DPPlayerView 播放；1：由广告 SDK 渲染
    private int resolveAdTypeCode(DrawAdData ad) {
        return !canPlayWithTtPlayer(ad) ? 1 : 0;
    }

    /**
     * Returns the host listener for this session, or null when there is no listener map or no
     * session. Every caller checks for null.
     */
    private IDPAdListener getAdListener() {
        if (AdSessionManager.getInstance().adListeners != null && adSession != null) {
            Map<Integer, IDPAdListener> map = AdSessionManager.getInstance().adListeners;
            return (IDPAdListener) A_2.j(adSession, map);
        }
        return null;
    }

    /**
     * Builds a new map on each call: common fields from AdEventParams.fill, then the ad's media
     * extra info, whose entries replace any common entry with the same key. The map stays empty
     * when the session or the ad is missing.
     */
    private Map<String, Object> buildEventParams() {
        Map<String, Object> param = new HashMap<>();
        if (adSession != null && adData != null) {
            AdEventParams.fill(param, adSession, adData, null);
            Map<String, Object> adParam = adData.getMediaExtraInfo();
            if (adParam != null) {
                param.putAll(adParam);
            }
        }
        return param;
    }

    /**
     * Binds the chosen route. On the SDK route, the SDK view goes into adFrame. On the embedded
     * route, the player is shown, reset when fromUnused is set by an overLayout replay, and wired
     * up. It is started only if this item is the adapter's current one and is visible.
     */
    private void bindVideoAdStub(boolean fromUnused, DrawAdData ad, int position) {
        if (ad == null) {
            return;
        }
        if (!canPlayWithTtPlayer(ad)) {
            bindAdContent(ad, position);
        } else {
            player.setVisibility(View.VISIBLE);
            if (fromUnused) {
                player.resetPlay();
                player.setLooping(false);
            }
            bindPlayerAndClick(ad);
            if (drawCallback.getCurrentPosition() == position && visible) {
                playVideo();
            }
        }
    }

    /**
     * Wires the taps on adFrame and loads the video URL into the player.
     */
    private void bindPlayerAndClick(DrawAdData ad) {
        if (ad == null) {
            return;
        }
        adFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the player has prepared, taps do nothing.
                if (!playing) {
                    return;
                }
                // After a finished pass, with the player idle, a tap replays through overLayout
                // instead of toggling.
                if (adPending && !player.isPlaying()) {
                    if (overLayout != null) {
                        overLayout.performClick();
                        return;
                    }
                } else {
                    // With showFrameAd, adFrame is registered as an ad view, so the tap does not
                    // toggle play.
                    if (showFrameAd) {
                        return;
                    }
                    player.togglePlay();
                }
                // The icon and music follow the player's new state. While playing, the icon is
                // hidden and the music animation restarts. While paused, the icon pulses and the
                // music stops, with the icon reloaded.
                playIcon.clearAnimation();
                if (player.isPlaying()) {
                    playIcon.setVisibility(View.GONE);
                    refreshMusicInfo();
                } else {
                    playIcon.setVisibility(View.VISIBLE);
                    playIcon.startAnimation(createScaleAnimation());
                    commLayout.stopMusicAnim();
                    loadMusicIcon(ad);
                }
            }
        });
        player.setVideoListener(videoListener);
        player.setLooping(false);
        player.setUrl(ad.getCustomVideo().getVideoUrl(), "");
    }

    /**
     * Callbacks of the embedded player. They update the shared flags and report to the custom
     * video, AdEventReporter, the adapter's play listener and the static listener.
     */
    private VideoListener videoListener = new VideoListener() {
        @Override
        public void onPrepared() {
            // Being prepared is enough for adFrame to accept taps.
            playing = true;
        }

        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        }

        // Shows the cover image at half the screen size when a cover URL exists, then reports the
        // error on each channel. The static listener receives a pause, not an error.
        @Override
        public void onError(int extra1, String extra2, Throwable err) {
            if (adData != null && !TextUtils.isEmpty(adData.getCoverUrl())) {
                coverView.setVisibility(View.VISIBLE);
                ImageLoader.with(InnerManager.getContext()).load(adData.getCoverUrl()).centerCrop()
                        // half width and height
                        .resize(UIUtils.px2dp(UIUtils.getScreenWidth(InnerManager.getContext()) / 2f),
                                UIUtils.px2dp(UIUtils.getScreenHeight(InnerManager.getContext()) / 2f))
                        .tag("draw_video")
                        .into(coverView);
            }
            if (adData != null && adData.getCustomVideo() != null) {
                if (fullScreenAd) {
                    adData.getCustomVideo().reportVideoError(maxPlayPosition, extra1, extra1);
                } else {
                    adData.getCustomVideo().reportVideoError(extra1, extra1);
                }
                AdEventReporter.getInstance().reportVideoError(adSession, null, false, resolveAdTypeCode(adData));
            }
            if (drawCallback != null && drawCallback.getPlayListener() != null) {
                drawCallback.getPlayListener().onPlayError();
            }
            IDPAdListener adListener;
            if (adType != 1 && adType != 11) {
                adListener = LuckInfo.sDrawAdListener;
            } else {
                adListener = LuckInfo.sGridAdListener;
            }
            if (adListener != null) {
                adListener.onDPAdPlayPause(null);
            }
        }

        // The adapter receives onVideoPlay before the userPaused check, so it is told even when
        // the render is stopped straight away. Otherwise the start is reported and the flags
        // switch to a fresh play: not completed, not hidden, not pending, and full screen.
        @Override
        public void onRenderStart() {
            if (drawCallback != null) {
                drawCallback.onVideoPlay();
            }
            if (!userPaused) {
                player.stop();
                return;
            }
            if (adData != null && adData.getCustomVideo() != null) {
                adData.getCustomVideo().reportVideoStart();
                if (drawCallback != null) {
                    drawCallback.onItemPlay(item);
                }
                reportPlayStart(adData.getVideoDuration(), adData);
            }
            completed = false;
            hidden = false;
            adPending = false;
            playing = true;
            fullScreenAd = true;
            if (drawCallback != null && drawCallback.getPlayListener() != null) {
                drawCallback.getPlayListener().onPlayStart();
            }
            IDPAdListener adListener;
            if (adType != 1 && adType != 11) {
                adListener = LuckInfo.sDrawAdListener;
            } else {
                adListener = LuckInfo.sGridAdListener;
            }
            if (adListener != null) {
                adListener.onDPAdPlayStart(null);
            }
        }

        // -42：暂停，-41：继续播放
        @Override
        public void onInfo(int code, int playType) {
            // A pause is ignored while a replay is pending; otherwise it sets completed so that
            // the next -41 counts as a continue. A -41 is acted on only after such a pause and
            // while pauseAd has not marked the item hidden.
            if (code == -42 && !adPending) {
                if (adData != null && adData.getCustomVideo() != null) {
                    adData.getCustomVideo().reportVideoPause(maxPlayPosition);
                    reportPlayPause(playPosition, adData.getVideoDuration(), adData);
                }
                completed = true;
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayPause();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayPause(null);
                }
            } else if (code == -41 && completed && !hidden) {
                if (adData != null && adData.getCustomVideo() != null) {
                    adData.getCustomVideo().reportVideoContinue(maxPlayPosition);
                    reportPlayContinue(adData);
                    completed = false;
                }
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayContinue();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayContinue(null);
                }
            }
        }

        @Override
        public void onProgress(long position) {
            if (adData != null) {
                updateButtonAnim(position, adData.getVideoDuration());
                updateTip(position, adData.getVideoDuration());
            }
            if (maxPlayPosition < position) {
                maxPlayPosition = position;
            }
            playPosition = position;
        }

        @Override
        public void onCompletion() {
            completed = false;
            refreshOverLayout();
            if (DpSettings.getInstance().isCommerceEnabled()) {
                hideCardViewsStatic();
            }
            if (adData != null) {
                maxPlayPosition = adData.getVideoDuration();
                if (adData.getCustomVideo() != null) {
                    adData.getCustomVideo().reportVideoFinish();
                    reportPlayComplete(adData.getVideoDuration(), adData);
                }
            }
            if (drawCallback != null && drawCallback.getPlayListener() != null) {
                drawCallback.getPlayListener().onPlayComplete();
            }
            IDPAdListener adListener;
            if (adType != 1 && adType != 11) {
                adListener = LuckInfo.sDrawAdListener;
            } else {
                adListener = LuckInfo.sGridAdListener;
            }
            if (adListener != null) {
                adListener.onDPAdPlayComplete(null);
            }
        }
    };

    @Override
    public void requestPermission(Activity activity, DrawAdData.PermissionCallback callback) {
        if (adData != null) {
            adData.requestPermission(activity, callback);
        }
    }

    private void updateTip(Long position, Long duration) {
        // Shows the prompt once per bind inside its window and hides it afterwards. For example,
        // with a start of 3000 and an end of 5000 on a 15000 ms video, progress 3200 shows it and
        // 5100 hides it. A later seek back to 4000 does not show it again, because countdownShown
        // stays set. Videos shorter than countdownStartMs never show it.
        if (duration < countdownStartMs || !countdownEnabled) {
            return;
        }
        if (position >= countdownStartMs && position < countdownEndMs) {
            if (!countdownShown) {
                countdownShown = true;
                setTipVisible(true);
            }
        } else if (position >= countdownEndMs) {
            setTipVisible(false);
        }
    }

    private void setTipVisible(Boolean visible) {
        // Returns early when the state is unchanged, so repeated calls from progress updates start
        // no new animation.
        if (visible == tipShown) {
            return;
        }
        tipShown = visible;
        // Showing fades shakeLayout in over 500 ms. Only when the fade ends is the layout made
        // visible, the shake show reported and the wobble started. The shake callback is created
        // once and registered with ShakeManager along with the sensitivity.
        if (visible) {
            shakeLayout.startAnimation(createFadeAnimation(false, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    shakeLayout.setVisibility(View.VISIBLE);
                    AdEventReporter.getInstance().reportShakeShow(adSession, adData.getAdInfo());
                    createRotateAnimator(shakeIcon).start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }));

            if (shakeCallback == null) {
                shakeCallback = new ShakeManager.Callback() {
                    @Override
                    public void onShake() {
                        // skipNextClick is set before performClick so that reportClick drops the
                        // generic click it may trigger. A shake click is reported instead, and
                        // detection stops.
                        skipNextClick = true;
                        smallCardLayout.performClick();
                        AdEventReporter.getInstance().reportShakeClick(adSession, adData.getAdInfo(), true);
                        releaseShakeReport();
                    }
                };
            }
            ShakeManager.getInstance().start();
            ShakeManager.getInstance().setCallback(shakeCallback, shakeSensitivity);
        } else {
            // Hiding stops any running fade and the wobble, fades out over 500 ms and stops shake
            // detection at once, without waiting for the fade.
            shakeLayout.clearAnimation();
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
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
            ShakeManager.getInstance().removeCallback();
            ShakeManager.getInstance().stop();
        }
    }

    @NonNull
    private Animation createFadeAnimation(Boolean hide, Animation.AnimationListener listener) {
        // Returns a new 500 ms alpha animation on each call, with an accelerating interpolator. It
        // fades out when hide is true and fades in otherwise.
        Animation animation;
        if (hide) {
            animation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            animation = new AlphaAnimation(0.0f, 1.0f);
        }
        if (null != listener) {
            animation.setAnimationListener(listener);
        }
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private Animation createScaleAnimation() {
        // Pulse for the play icon: it scales from 1.5 to 1.0 around its own centre in 150 ms and
        // keeps the end state.
        if (scaleAnimation == null) {
            scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, 1, 0.5f, 1,
                    0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(150);
            scaleAnimation.setInterpolator(new AccelerateInterpolator());
        }
        return scaleAnimation;
    }

    // show button
    private void updateButtonAnim(long position, long duration) {
        // Videos shorter than bigCardStartMs skip the timed phases: the first call shows the
        // button with the blue background, and later calls change nothing. Longer videos go
        // through three windows, each run at most once per reset: the first button style, then the
        // second style, then the big card.
        if (duration < bigCardStartMs) {
            if (!btnDarkShown) {
                btnDarkShown = true;
                if (adMode == 1) {
                    btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                    btnV2Layout.setVisibility(View.VISIBLE);
                } else {
                    smallCardBtn.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                    smallCardBtn.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        long darkStart = adMode == 1 ? darkStartMs : altDarkStartMs;
        long darkEnd = adMode == 1 ? darkEndMs : altDarkEndMs;
        // First window: the dark background in mode 1, the default background otherwise, faded in.
        if (position >= darkStart && position < darkEnd) {
            if (!btnBlueShown) {
                btnBlueShown = true;
                if (adMode == 1) {
                    btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_dark);
                    // When the window starts at 0, the button appears without a fade.
                    if (darkStartMs != 0) {
                        btnV2Layout.startAnimation(createFadeAnimation(false, null));
                    }
                    btnV2Layout.setVisibility(View.VISIBLE);
                } else {
                    smallCardBtn.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg);
                    smallCardBtnLayout.startAnimation(createFadeAnimation(false, null));
                    smallCardBtnLayout.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        // Second window: switches to the blue background. It shares btnDarkShown with the
        // short-video branch.
        if (position >= darkEnd && position < blueStartMs) {
            if (!btnDarkShown) {
                btnDarkShown = true;
                if (adMode == 1) {
                    btnV2Layout.startAnimation(createFadeAnimation(false, null));
                    btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                } else {
                    smallCardBtn.startAnimation(createFadeAnimation(false, null));
                    smallCardBtn.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
                }
            }
            return;
        }
        // From blueStartMs the big card replaces the small button, the source line and the
        // marquee, unless the user closed it during this play.
        if (position >= blueStartMs) {
            if (!bigCardShown && !bigCardAnimated) {
                bigCardAnimated = true;
                bigCardLayout.startAnimation(createFadeAnimation(false, null));
                bigCardLayout.setVisibility(View.VISIBLE);
                if (adMode == 1) {
                    btnV2Layout.setVisibility(View.GONE);
                } else {
                    smallCardBtnLayout.setVisibility(View.GONE);
                }
                sourceLayout.setVisibility(View.GONE);
                commLayout.setMarqueeVisible(false);
            }
        }
    }

    private void refreshOverLayout() {
        // Runs after the embedded player finishes. The over layout is shown only when commerce is
        // enabled and getRequestTimeoutMs is positive. Code 0 marks a replay as pending, 1 starts
        // shakeController without pending, and 2 does both; other codes leave adPending unchanged.
        if (overLayout != null) {
            boolean enabled = DpSettings.getInstance().isCommerceEnabled();
            int codeType = DpSettings.getInstance().getFeedTypeCode();
            int videoType = enabled ? DpSettings.getInstance().getRequestTimeoutMs() : 0;
            overLayout.setVisibility(enabled && videoType > 0 ? View.VISIBLE : View.GONE);
            if (codeType == 0) {
                adPending = true;
            } else if (codeType == 1) {
                adPending = false;
                shakeController.start(shakeListener, codeType, videoType);
            } else if (codeType == 2) {
                adPending = true;
                shakeController.start(shakeListener, codeType, videoType);
            }
        }
    }

    private void hideCardViewsStatic() {
        // The null checks let it run before any bind, as releaseAd and pauseAd may. It hides the
        // big card, both button containers and the source line, but not the small card itself.
        if (bigCardLayout != null) {
            bigCardLayout.setVisibility(View.GONE);
        }
        if (smallCardBtnLayout != null) {
            smallCardBtnLayout.setVisibility(View.GONE);
        }

        if (btnV2Layout != null) {
            btnV2Layout.setVisibility(View.GONE);
        }
        if (sourceLayout != null) {
            sourceLayout.setVisibility(View.GONE);
        }
    }

    private void resetCardReportState() {
        // Leaves bigCardShown alone, so a card the user closed stays closed on an SDK replay.
        btnDarkShown = false;
        btnBlueShown = false;
        bigCardAnimated = false;
    }

    private void resetCountdownReports() {
        // Leaves countdownShown set, so the prompt does not return within the same bind.
        tipShown = false;
        skipNextClick = false;
    }

    public void refreshMusicInfo() {
        // Starts the music animation and reloads the icon; the icon load is skipped without ad
        // data.
        commLayout.startMusicAnim();
        if (adData != null) {
            loadMusicIcon(adData);
        }
    }

    private void bindAdListener(DrawAdData ad, int position) {
        // Callbacks for the ad SDK route. Start and complete reach AdEventReporter and the session
        // listener only when this item is the adapter's current one.
        if (ad == null) {
            return;
        }
        ad.setVideoAdListener(new DrawAdData.VideoAdListener() {
            @Override
            public void onVideoLoad(DrawAdData data) {
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                // As on the embedded route, the static listener receives a pause for an error.
                AdEventReporter.getInstance().reportVideoError(adSession, null, false, resolveAdTypeCode(ad));
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayError();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayPause(null);
                }
            }

            @Override
            public void onVideoPaused(DrawAdData data, long current, long duration) {
                // A pause while a replay is pending is neither reported nor remembered: completed
                // is set and then cleared again.
                completed = true;
                if (commLayout != null) {
                    commLayout.stopMusicAnim();
                    loadMusicIcon(data);
                }
                if (!adPending) {
                    reportPlayPause(current, duration, data);
                } else {
                    completed = false;
                }
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayPause();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayPause(null);
                }
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
                // 播放的时候需要对按钮外观进行控制展示
                updateButtonAnim(current, duration);
                updateTip(current, duration);
            }

            @Override
            public void onVideoComplete(DrawAdData data, long duration) {
                // Marks a replay as pending and counts passes. For example, the first completion
                // makes playCount 1 and a replay adds 1 to make 2. The next completion makes 3,
                // which is at least 2, so the count resets and the cards and commLayout are
                // hidden.
                adPending = true;
                if (++playCount >= 2) {
                    playCount = 0;
                    hideCardViewsStatic();
                    commLayout.setVisibility(View.GONE);
                }
                if (drawCallback != null && drawCallback.getCurrentPosition() == position) {
                    reportPlayComplete(duration, data);
                }
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayComplete();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayComplete(null);
                }
            }

            @Override
            public void onVideoStart(DrawAdData data) {
                videoStarted = true;
                refreshMusicInfo();
                if (drawCallback != null && drawCallback.getCurrentPosition() == position) {
                    reportPlayStart(data.getVideoDuration(), data);
                }
                if (drawCallback != null) {
                    drawCallback.onItemPlay(item);
                }
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayStart();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayStart(null);
                }
            }

            @Override
            public void onVideoContinue(DrawAdData data) {
                // Shows the cards again, then, for the current item only, reports a continue if a
                // pause was reported before and a start otherwise.
                refreshMusicInfo();
                if (adData != null) {
                    showCardViews(adData);
                }
                if (drawCallback != null && drawCallback.getCurrentPosition() == position) {
                    if (completed) {
                        reportPlayContinue(data);
                        completed = false;
                    } else {
                        reportPlayStart(data.getVideoDuration(), data);
                    }
                }
                if (drawCallback != null && drawCallback.getPlayListener() != null) {
                    drawCallback.getPlayListener().onPlayContinue();
                }
                IDPAdListener adListener;
                if (adType != 1 && adType != 11) {
                    adListener = LuckInfo.sDrawAdListener;
                } else {
                    adListener = LuckInfo.sGridAdListener;
                }
                if (adListener != null) {
                    adListener.onDPAdPlayContinue(null);
                }
            }
        });
        ad.setReplayListener(new DrawAdData.ReplayListener() {
            @Override
            public void onReplay() {
                // Counts the replay toward the playCount limit in onVideoComplete and resets the
                // cards and the prompt.
                playCount++;
                hideCardViewsStatic();
                resetCardReportState();
                resetCountdownReports();
                if (adData != null) {
                    showCardViews(adData);
                }
                // Only the SDK route reports a start here; the embedded route reports it on render
                // start.
                if (!canPlayWithTtPlayer(adData)) {
                    completed = false;
                    adPending = false;
                    reportPlayStart(ad.getVideoDuration(), ad);
                }
            }

            @Override
            public void onReplayEnd() {
            }
        });
    }

    private void showCardViews(DrawAdData ad) {
        // Short videos, with a duration below bigCardStartMs, get the small button and the source
        // line at once with the blue background. Longer videos get only the source line and wait
        // for updateButtonAnim to show the button.
        commLayout.setVisibility(View.VISIBLE);
        commLayout.setMarqueeVisible(true);
        if (ad.getVideoDuration() < bigCardStartMs) {
            if (adMode == 1) {
                btnV2Layout.setVisibility(View.VISIBLE);
            } else {
                smallCardBtnLayout.setVisibility(View.VISIBLE);
            }
            sourceLayout.setVisibility(View.VISIBLE);
            if (adMode == 1) {
                btnV2Layout.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
            } else {
                smallCardBtn.setBackgroundResource(R.drawable.ttdp_draw_item_video_ad_btn_bg_blue);
            }
        } else {
            sourceLayout.setVisibility(View.VISIBLE);
        }
    }

    // 停止摇一摇检测并隐藏摇一摇区域
    private void releaseShakeReport() {
        ShakeManager.getInstance().removeCallback();
        ShakeManager.getInstance().stop();
        // rotateAnimator is the wobble started when the prompt finished fading in, and cancelling
        // it ends its endless repeat.
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        if (shakeLayout != null) {
            // A fade-in that is still running ends here without its end callback, which would
            // report a shake show and restart the rotation.
            if (shakeLayout.getAnimation() != null) {
                shakeLayout.getAnimation().setAnimationListener(null);
            }
            shakeLayout.clearAnimation();
            shakeLayout.setVisibility(View.GONE);
        }
    }

    private void bindAdContent(DrawAdData ad, int position) {
        // Registers for bus events and the SDK callbacks, then replaces the content of adFrame
        // with the SDK's view when it has one.
        if (ad != null) {
            BusManager.getInstance().register(eventListener);
            bindAdListener(ad, position);
            adView = ad.getAdView();
            if (adView != null) {
                adFrame.removeAllViews();
                adFrame.addView(adView);
            }
        }
    }

    private void bindAd(DrawAdData ad, int position) {
        // Registers this item's views with the ad. adViews are the ad areas, with adFrame included
        // only when showFrameAd is set. clickViews are the button-like controls, with the avatar
        // included only when the setting allows it.
        if (ad == null) {
            return;
        }
        showCardViews(ad);
        List<View> adViews = new ArrayList<>();
        if (showFrameAd) {
            adViews.add(adFrame);
        }
        adViews.add(smallCardLayout);
        adViews.add(bigCardLayout);
        adViews.add(shakeBackground);
        List<View> clickViews = new ArrayList<>();
        clickViews.add(adMode == 1 ? btnV2Layout : smallCardBtn);
        clickViews.add(bigCardBtn);
        clickViews.add(overBtn);
        clickViews.add(overIcon);
        clickViews.add(overTitle);
        clickViews.add(overDesc);
        clickViews.add(sourceLayout);
        clickViews.add(smallCardBtnLayout);
        if (avatarView != null && DpSettings.getInstance().isAvatarClickable()) {
            clickViews.add(avatarView);
        }
        ad.registerViewForInteraction(adFrame, adViews, clickViews, new DrawAdData.InteractionListener() {
            // Both click callbacks report the labelled click, notify the host and stop shake
            // detection. A creative click on the shake background also sends a shake click with
            // false.
            @Override
            public void onAdClicked(View view, DrawAdData data) {
                reportClick(view, ad);
                IDPAdListener adListener = getAdListener();
                if (adListener != null) {
                    adListener.onDPAdClicked(buildEventParams());
                }
                releaseShakeReport();
            }

            @Override
            public void onAdShow(DrawAdData data) {
                AdEventReporter.getInstance().reportAdShow(adSession, null, false, resolveAdTypeCode(ad));
                IDPAdListener adListener = getAdListener();
                if (adListener != null) {
                    adListener.onDPAdShow(buildEventParams());
                }
            }

            @Override
            public void onAdCreativeClick(View view, DrawAdData data) {
                reportClick(view, ad);
                IDPAdListener adListener = getAdListener();
                if (adListener != null) {
                    adListener.onDPAdClicked(buildEventParams());
                }
                if (view == shakeBackground) {
                    AdEventReporter.getInstance().reportShakeClick(adSession, ad.getAdInfo(), false);
                }
                releaseShakeReport();
            }
        });
    }

    private void updateControlMargin() {
        // The bottom margin is clamped to between 0 and half the screen height. For example, on a
        // 1920 px screen a converted offset of 180 px stays 180, -20 becomes 0, and 1200 becomes
        // 960.
        int adBottomMargin = UIUtils.dp2px(DrawUtils.getBottomOffset(adType, drawParams.mBottomOffset));
        int maxHeight = UIUtils.getScreenHeight(InnerManager.getContext()) / 2;
        adBottomMargin = Math.min(adBottomMargin < 0 ? 0 : adBottomMargin, maxHeight);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) controlLayout.getLayoutParams();
        lp.bottomMargin = adBottomMargin;
        controlLayout.setLayoutParams(lp);
    }

    private void bindAd(int position) {
        // Order matters here. Timing settings load before anything reads them. The held ad is
        // reused and fetched from the session only when none is held, and nothing is bound if none
        // is available. Views are filled before bindVideoAdStub may start play and show the cards,
        // and registration comes last.
        updateControlMargin();
        loadConfig();
        initConfig();
        DrawAdData ad = adData;
        if (ad == null) {
            ad = AdSessionManager.getInstance().getAd(adSession);
            if (ad == null) {
                return;
            }
        }
        adData = ad;
        bindAvatarStatic(ad);
        bindCardStatic(ad);
        bindSubtitleStatic(ad);
        bindBigCard(ad);
        bindOverLayout(ad, position);
        bindShakeStatic(ad);
        bindComplianceInfo(adData);
        bindVideoAdStub(false, ad, position);
        bindAd(ad, position);
    }

    private void bindOverLayout(@NonNull DrawAdData ad, int position) {
        // Fills the over layout with the app name, description, icon and button text. Its title
        // and description views also become click targets in bindAd.
        TextView titleTv = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_title);
        titleTv.setText(ad.getAppName());
        TextView descTv = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc);
        descTv.setText(ad.getDescription());
        overBtn = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_btn);
        overIcon = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_icon);
        overTitle = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_title);
        overDesc = overLayout.findViewById(R.id.ttdp_draw_item_video_ad_desc);
        ImageLoader.with(overIcon.getContext()).load(ad.getIconUrl()).centerCrop()
                .resize(UIUtils.dp2px(30), UIUtils.dp2px(30))
                .tag("draw_video")
                .into(overIcon);
        // Tapping it replays: the big card may show again, the prompt and cards reset, and
        // bindVideoAdStub rebinds with fromUnused set, which resets the embedded player.
        overLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bigCardShown = false;
                overLayout.setVisibility(View.GONE);
                hideCardViewsStatic();
                resetCardReportState();
                releaseShakeReport();
                resetCountdownReports();
                showCardViews(ad);
                bindVideoAdStub(true, ad, position);
            }
        });
        overBtn.setText(ad.getButtonText());
    }

    private void bindComplianceInfo(DrawAdData ad) {
        // With compliance info, the layout is shown and commLayout's offset gets an extra 44;
        // without it, the layout is hidden and the extra is 0. The function link appears only when
        // it has a URL. The permission link opens its URL, or a dialog listing the permissions
        // when there is none. The privacy link opens its URL.
        complianceLayout = (LinearLayout) findViewById(R.id.ttdp_compliance_info_layout);
        ComplianceInfo info = ad.getComplianceInfo();
        if (info != null) {
            complianceLayout.setVisibility(View.VISIBLE);
            commLayout.setBottomOffset(DrawUtils.getBottomOffset(adType, drawParams.mBottomOffset), 44);
            TextView developerTv = complianceLayout.findViewById(R.id.ttdp_compliance_develop_name_tv);
            developerTv.setText(info.developerName);
            TextView versionTv = complianceLayout.findViewById(R.id.ttdp_compliance_app_version_tv);
            versionTv.setText("\u7248\u672c\uff1a" + info.appVersion);
            View functionTv = complianceLayout.findViewById(R.id.ttdp_compliance_function_tv);
            View functionDivider = complianceLayout.findViewById(R.id.ttdp_compliance_function_divider);
            if (!TextUtils.isEmpty(info.functionUrl)) {
                functionTv.setVisibility(View.VISIBLE);
                functionDivider.setVisibility(View.VISIBLE);
                functionTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DPBrowserActivity.open(info.functionUrl);
                    }
                });
            } else {
                functionTv.setVisibility(View.GONE);
                functionDivider.setVisibility(View.GONE);
            }
            TextView permissionTv = complianceLayout.findViewById(R.id.ttdp_compliance_permission_tv);
            permissionTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(info.permissionUrl)) {
                        DPBrowserActivity.open(info.permissionUrl);
                        return;
                    }
                    PermissionDialog dialog = new PermissionDialog(permissionTv.getContext());
                    dialog.setPermissions(info.permissions);
                    dialog.show();
                }
            });
            TextView privacyTv = complianceLayout.findViewById(R.id.ttdp_compliance_privacy_tv);
            privacyTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DPBrowserActivity.open(info.privacyUrl);
                }
            });
            return;
        }
        complianceLayout.setVisibility(View.GONE);
        commLayout.setBottomOffset(DrawUtils.getBottomOffset(adType, drawParams.mBottomOffset), 0);
    }

    /**
     * When an AdFrameEvent names this item's position, adFrame is hidden as INVISIBLE, which keeps
     * its space, or shown again. Other events are ignored and errors are swallowed.
     */
    private BusListener eventListener = new BusListener() {
        @Override
        public void onBusEvent(BusEvent event) {
            try {
                if (event instanceof AdFrameEvent) {
                    AdFrameEvent frameEvent = (AdFrameEvent) event;
                    if (adPosition == frameEvent.getPosition()) {
                        adFrame.setVisibility(frameEvent.isHide() ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            } catch (Throwable e) {
            }
        }
    };

    private void bindAvatarStatic(@NonNull DrawAdData ad) {
        // Loads the icon into the avatar, if commLayout has one, and into the music image.
        avatarView = commLayout.getAvatarView();
        if (avatarView != null) {
            ImageLoader.with(InnerManager.getContext()).load(ad.getIconUrl())
                    .placeholder(R.drawable.ttdp_head)
                    .centerCrop()
                    .resize(UIUtils.dp2px(30), UIUtils.dp2px(30))
                    .tag("draw_video")
                    .into(avatarView);
        }
        loadMusicIcon(ad);
    }

    private void loadConfig() {
        // adMode comes from getRetryDelay. Mode 1 reloads only the dark pair and other modes only
        // the alt pair, so the unused pair keeps its earlier value. blueStartMs and bigCardStartMs
        // are reloaded in every mode.
        adMode = DpSettings.getInstance().getRetryDelay();
        if (adMode == 1) {
            darkStartMs = DpSettings.getInstance().getTotalDuration();
            darkEndMs = DpSettings.getInstance().getLoadTimeout();
        } else {
            altDarkStartMs = DpSettings.getInstance().getCacheTimeout();
            altDarkEndMs = DpSettings.getInstance().getShowTimeout();
        }
        blueStartMs = DpSettings.getInstance().getHideTimeout();
        bigCardStartMs = DpSettings.getInstance().getResumeTimeout();
    }

    private void initConfig() {
        // The item's own shake flag wins when it is set; otherwise DpSettings.isTimeoutEnabled
        // decides. When the prompt is disabled, the window and sensitivity keep their earlier
        // values, which are then unused.
        boolean timeBegin = item.getShakeEnabled() != null ? item.getShakeEnabled() : DpSettings.getInstance().isTimeoutEnabled();
        countdownEnabled = timeBegin;
        if (timeBegin) {
            countdownStartMs = DpSettings.getInstance().getIdleTimeout();
            countdownEndMs = DpSettings.getInstance().getPauseTimeout();
            shakeSensitivity = DpSettings.getInstance().getBufferSize();
        }
    }

    private void reportClick(View view, DrawAdData ad) {
        // Labels a click by the view that was hit and reports it. Views outside the list, such as
        // the small card clicked after a shake, fall to the last branch. That branch drops one
        // click after a shake and reports any other without a label.
        if (view == avatarView) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "avatar");
        } else if (view == sourceLayout) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "card_source");
        } else if (view == shakeBackground) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "shake_view");
        } else if (view == bigCardLayout || view == bigCardBtn) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "large_card");
        } else if (view == smallCardBtnLayout || view == smallCardBtn) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "mini_card");
        } else if (view == btnV2Layout) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "learn_more_button");
        } else if (view == adFrame) {
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), "full_screen");
        } else {
            if (skipNextClick) {
                skipNextClick = false;
                return;
            }
            AdEventReporter.getInstance().reportAdClick(adSession, null, false, resolveAdTypeCode(ad), null);
        }
    }
}
