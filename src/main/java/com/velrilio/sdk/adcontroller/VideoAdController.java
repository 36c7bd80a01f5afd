/*
 * Drives one video ad placement through load, ready, show, playback and reward. loadAd either
 * reuses a ready ad that has not expired or runs the load filter. internalLoadAd then hands the
 * request to a StrategyLoader, whose callbacks start each strategy's adapter for a preload, a bid
 * price or a waterfall load. Adapter results come back through the WMAdConnector methods: these
 * record ready strategies in strategyMap, count failures in adapterErrors, and move adStatus from
 * Loading to Ready or report a load failure. showAd asks the first ready, unexpired and valid
 * strategy's adapter to play, and the playback callbacks send tracking events and reward reports
 * before forwarding to the play listener.
 */
package com.velrilio.sdk.adcontroller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowInsets;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.EventTracker;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.FrequencyController;
import com.velrilio.sdk.strategy.LoadConfig;
import com.velrilio.sdk.strategy.PreloadStrategyLoader;
import com.velrilio.sdk.strategy.RequestSender;
import com.velrilio.sdk.strategy.StrategyLoader;
import com.velrilio.sdk.strategy.StrategyValidator;
import com.velrilio.sdk.strategy.WMSdkConfig;
import com.velrilio.sdk.utils.AdapterNameResolver;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.utils.url.UrlBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only per-placement state; the strategy list, ready map, error map, adStatus and the
 * bidding and finished flags it uses are inherited from BaseAdController and shared by the load,
 * show and callback paths below.
 */
public class VideoAdController extends BaseAdController implements WMAdConnector {
    /**
     * 线程池
     */
    private static WeakReference<ExecutorService> threadPoolRef;
    /**
     * Default per-strategy load timeout in milliseconds, used by notifyWinResult only when the
     * strategy's own load timeout is 0.
     */
    private long adTimeout = 15000L;
    /**
     * Set to null by destroy, so every use checks for null first, including inside runnables that
     * may run after destroy.
     */
    private VideoAdLoadListener loadListener;
    private VideoAdPlayListener playListener;
    /**
     * Price listener handed over by the most recent adapterLoadBiddingPrice callback from the
     * strategy loader; onStrategySuccess and onStrategyFail clear it so late bid results are not
     * forwarded.
     */
    private StrategyLoader.BidPriceListener strategyListener;
    /**
     * Ready callback for preloaded strategies; internalLoadAd clears it at the start of each load,
     * and adapterPreloadAd sets it again when the loader asks for a preload.
     */
    private PreloadStrategyLoader.ReadyCallback preloadListener;
    /**
     * Makes sure the server reward report is sent at most once per load; startLoad sets it back to
     * false.
     */
    private boolean isRewardGiven;
    /**
     * Fresh random UUID for every internalLoadAd; it is stamped on the request and on each started
     * strategy, written into tracking entities, and used as the ReportCache key for reward
     * reports.
     */
    private String loadId = "";
    /**
     * Time in milliseconds at which the placement last became Ready, or 0 when no reusable ready
     * ad exists; loadAd compares its age with the configured ready expiry.
     */
    private long lastReadyTime;
    private String tag = "WMVideoAdController";
    private final String placementId;
    /**
     * loadAd resets it to false; when it is true, adapterDidStartPlayingAd records the extra 600
     * event before the usual 700 event.
     */
    private boolean isReplay = false;
    /**
     * Created only when a strategy with play mode 4 is shown; it can take over the close callback
     * and is cleared on a normal close.
     */
    private RewardTracker rewardTracker = null;
    /**
     * Scene values copied from the show parameters in showAd and written into the open, start,
     * click, close and reward tracking entities.
     */
    private String sceneId;
    private String sceneDesc;
    /**
     * Runs on the shared looper from WindMillAd. The override handles no message itself; load
     * timeouts are posted with what 2000 and the strategy as object, so each strategy's timer can
     * be removed on its own.
     */
    private Handler handler;

    /**
     * 查找可播放的adapter的结果回调
     */
    public interface AdapterResultCallback {
        /**
         * adapter ready
         *
         * @param adapter  广告网络适配器
         * @param strategy 策略
         */
        void onAdapterReady(WMAdBaseAdapter adapter, AdStrategy strategy);

        /**
         * 播放失败
         *
         * @param error 错误
         */
        void onPlayError(WindMillError error);
    }

    /**
     * Results of an explicit (non-auto) load; the controller delivers them through
     * postToMainThread, while auto loads report through autoLoadListener instead.
     */
    public interface VideoAdLoadListener {

        /**
         * 加载成功
         *
         * @param placementId 广告位id
         */
        void onVideoAdLoadSuccess(String placementId);

        /**
         * 加载失败
         *
         * @param windMillError 异常
         * @param placementId   广告位id
         */
        void onVideoAdLoadFail(WindMillError windMillError, String placementId);
    }

    /**
     * Playback events for the shown ad. Start, end, click and reward run on the activity's UI
     * thread when getActivity() is non-null and otherwise run directly on the calling thread;
     * error and close go through postToMainThread.
     */
    public interface VideoAdPlayListener {
        /**
         * 开始播放
         *
         * @param adInfo   广告信息
         * @param isReplay 是否已上报过开始播放
         */
        void onVideoAdPlayStart(AdInfo adInfo, boolean isReplay);

        /**
         * 播放失败
         *
         * @param error       异常
         * @param placementId 广告位id
         */
        void onVideoAdPlayError(WindMillError error, String placementId);

        /**
         * 播放结束
         *
         * @param adInfo 广告信息
         */
        void onVideoAdPlayEnd(AdInfo adInfo);

        /**
         * 广告关闭
         *
         * @param adInfo 广告信息
         */
        void onVideoAdClosed(AdInfo adInfo);

        /**
         * 广告点击
         *
         * @param adInfo 广告信息
         */
        void onVideoAdClicked(AdInfo adInfo);

        /**
         * 广告奖励
         *
         * @param adInfo     广告信息
         * @param rewardInfo 奖励信息
         */
        void onVideoAdReward(AdInfo adInfo, WMRewardInfo rewardInfo);
    }


    /**
     * 构造方法
     *
     * @param adRequest    请求类
     * @param loadListener 加载监听
     * @param playListener 播放监听
     */
    public VideoAdController(WindMillAdRequest adRequest, VideoAdLoadListener loadListener, VideoAdPlayListener playListener) {
        // The two listeners are kept until destroy, and the collections are created here so that
        // the load and show paths never see null maps or lists.
        this.loadListener = loadListener;
        this.playListener = playListener;
        strategies = new ArrayList<>();
        strategyMap = new HashMap<>();
        adapterErrors = new HashMap<>();
        this.adRequest = adRequest;
        // The placement id is fixed for the life of this controller, even though later loads
        // replace adRequest.
        placementId = adRequest.getPlacementId();
        lastReadyTime = 0L;
        // If looking up the shared looper throws, handler stays null; handleLoadFail then takes
        // its early-return branch and notifies only the auto-load listener.
        try {
            handler = new Handler(WindMillAd.sharedAds().getTobidHandlerLooper()) {
                @Override
                public void handleMessage(Message msg) {
                }
            };
        } catch (Exception e) {

        }

    }

    /**
     * 加载广告
     *
     * @param adRequest 请求类
     * @param isAuto    是否为自动下一个广告
     */
    public void loadAd(final WindMillAdRequest adRequest, final boolean isAuto) {
        // Despite its name, this returns true when some ready strategy still has a ready adapter,
        // and as a side effect it marks isHbFinished.
        boolean hasReadyAd = notifyBidResultFail();
        // A fresh load is never a replay, so the extra start event in adapterDidStartPlayingAd is
        // skipped.
        isReplay = false;
        WMLogUtil.i(tag + "------loadAd--是否存在ready广告:" + hasReadyAd);
        // Cleared here, and set again only if notifyBidResultFail above already found a ready
        // adapter.
        isHbFinished = false;
        WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------是否存在ready广告:" + hasReadyAd);
        if (hasReadyAd) {
            long readyExpired = WMSdkConfig.sharedInstance().getReadyExpired();
            // For example, with a ready expiry of 1800000 ms and an ad that became ready 600000 ms
            // ago, 600000 < 1800000 holds, so the existing ad is reused and no network load
            // starts.
            boolean isInValidPeriod = System.currentTimeMillis() - lastReadyTime < readyExpired;
            WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------已ready广告是否在有效期:" + readyExpired);
            if (isInValidPeriod) {
                // The new request is given to updateReadyRequest, and success is reported without
                // touching strategies or adapters.
                updateReadyRequest(adRequest);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadListener != null) {
                            loadListener.onVideoAdLoadSuccess(placementId);
                        }
                    }
                });
                return;
            }
            // The ready ad is too old, so a normal load runs; startLoad will clear the old
            // strategies and error map if the filter lets the load continue.
            dispatchLoadFilter(adRequest, isAuto);
            return;
        }
        //检查过滤器是否过滤本次请求
        dispatchLoadFilter(adRequest, isAuto);
    }

    /**
     * 检查过滤器是否过滤本次请求
     *
     * @param windMillAdRequest 请求
     */
    private void dispatchLoadFilter(WindMillAdRequest windMillAdRequest, boolean isAuto) {
        // The filter decides from the auto flag and the request; every result other than
        // keep-going ends in handleLoadFail with one matching error.
        final FilterResult filterResult = checkLoadFilter(isAuto, windMillAdRequest);
        // Both flags are set before the switch because handleLoadFail reads isBidding to choose
        // the listener and needs isLoadFinished false to report at all.
        isBidding = isAuto;
        isLoadFinished = false;
        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(windMillAdRequest, isAuto);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                // An empty app id means initialisation never ran; otherwise initialisation ran but
                // failed, and each case gets its own error.
                if (TextUtils.isEmpty(WindMillAd.mAppId)) {
                    handleLoadFail(WindMillError.ERROR_NOT_INIT);
                } else {
                    handleLoadFail(WindMillError.ERROR_INIT_EXCEPTION);
                }
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                handleLoadFail(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                handleLoadFail(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                handleLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                handleLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            // Any other filter result ends the call without a callback, leaving the load neither
            // started nor failed.
            default:
                break;
        }
    }

    /**
     * 激励视频策略是否缺少校验mask但配置了回调地址
     *
     * @param newStrategy 策略
     */
    @Override
    public boolean isFiltered(AdStrategy newStrategy) {
        // True only for ad type 1 when the strategy has a reward callback URL but no mask; for
        // example, an empty mask with a non-empty callback URL is filtered, while an empty
        // callback URL is never filtered.
        return adRequest.getAdType() == 1
                && TextUtils.isEmpty(newStrategy.getMask())
                && !TextUtils.isEmpty(newStrategy.getCallbackUrl());
    }

    public void startLoad(WindMillAdRequest windMillAdRequest, boolean isAuto) {
        // Marking Loading first matters: onAdapterReady only moves to Ready from Loading, and the
        // all-failed check in adapterDidFailToLoadAd also requires Loading.
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(windMillAdRequest.getUserId());
        // Clearing the error map resets the failure count that adapterDidFailToLoadAd compares
        // against strategies.size().
        adapterErrors.clear();
        strategies.clear();
        // From here on no ready ad counts as reusable, until onAdapterReady stamps a new time.
        lastReadyTime = 0L;
        isBidding = isAuto;
        isRewardGiven = false;
        if (this.adRequest != null) {
            // Marks the old request as an auto refresh when isAuto is set; internalLoadAd then
            // replaces adRequest with the passed request.
            this.adRequest.setRefreshRequest(isAuto);
        }
        internalLoadAd(windMillAdRequest);
    }

    private void internalLoadAd(WindMillAdRequest windMillAdRequest) {

        // This reads the previous request's load id before it is replaced, keeping it as
        // orginLoadId; running it after the replacement would copy the new request's id instead.
        if (!TextUtils.isEmpty(this.adRequest.getLoadId())) {
            this.adRequest.orginLoadId = this.adRequest.getLoadId();
        }
        // Each load gets a new UUID, so results for strategies from an older load can be told
        // apart by their load ids.
        this.loadId = UUID.randomUUID().toString();
        this.adRequest = windMillAdRequest;
        this.adRequest.setLoadId(this.loadId);
        // While false, adapter results go to the preload or price listeners of the strategy
        // loader; onStrategySuccess or onStrategyFail flips it to true, after which results feed
        // the waterfall bookkeeping and the Ready transition.
        isBackgroundLoad = false;
        preloadListener = null;
        isAdLoaded = false;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        // The loader and this callback are created once and then reused by later loads; the
        // callback reads the controller's current fields, not values captured at creation.
        if (strategyConfig == null) {
            strategyConfig = new StrategyLoader(this, new StrategyLoader.StrategyCallback() {
                @Override
                public void adapterPreloadAd(AdStrategy newStrategy, PreloadStrategyLoader.ReadyCallback readyCallback) {
                    // Preload path: when isNeedInit2 holds, the work goes to the executor with
                    // action 1, which returns through onStrategyStart to the same
                    // adapterLoadBiddingPrice call with isBid false.
                    newStrategy.bidding = isBidding;
                    WMLogUtil.i(tag + "-------adapterPreloadAd-");
                    preloadListener = readyCallback;
                    if (isNeedInit2(newStrategy)) {
                        runOnExecutor(1, newStrategy);
                    } else {
                        VideoAdController.this.adapterLoadBiddingPrice(newStrategy, false);
                    }
                }

                @Override
                public void adapterLoadBiddingPrice(AdStrategy newStrategy, StrategyLoader.BidPriceListener priceListener) {
                    WMLogUtil.i(tag + "-------adapterLoadBiddingPrice-");
                    // Bid price path, action 2 on the executor; results for it go to
                    // strategyListener, which is stored here for that purpose.
                    newStrategy.bidding = isBidding;
                    strategyListener = priceListener;
                    if (isNeedInit2(newStrategy)) {
                        runOnExecutor(2, newStrategy);
                    } else {
                        VideoAdController.this.adapterLoadBiddingPrice(newStrategy, true);
                    }
                }

                @Override
                public Map<String, String> adapterLoadBiddingParameter(AdStrategy newStrategy) {
                    newStrategy.bidding = isBidding;
                    if (WMLogUtil.isEnableLog)
                        WMLogUtil.i(tag + "-----adapterLoadBiddingParameter--" + newStrategy.getNetworkName());
                    // Returns the adapter's bidding parameters, or null when no adapter can be
                    // resolved or created.
                    return getWinBidInfo(newStrategy);
                }

                @Override
                public void adapterLoadNoPassFilter(AdStrategy newStrategy, WindMillError windMillError) {
                    WMLogUtil.i(tag + "-------adapterLoadNoPassFilter--");
                    // Strategies that fail the loader's filter are turned into adapter errors so
                    // that they count toward the all-failed check like any real load failure.
                    WMAdapterError adapterError = new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage());
                    adapterDidFailToLoadAd(null, newStrategy, adapterError);
                }

                @Override
                public void onStrategySuccess(List<AdStrategy> newStrategies, LoadConfig newWaterfall) {
                    WMLogUtil.i(tag + "-------onStrategySuccess-");
                    // The strategy phase is over, so later adapter results take the waterfall
                    // branch of the success and failure handlers.
                    VideoAdController.this.isBackgroundLoad = true;
                    if (strategyListener != null) {
                        strategyListener = null;
                    }
                    // The loader's final list replaces the one cleared in startLoad; adapterErrors
                    // is compared against this list's size.
                    VideoAdController.this.strategies = newStrategies;
                    VideoAdController.this.waterfall = newWaterfall;
                }

                @Override
                public void onStrategyFail(WindMillError windMillError, String errorTip, List<AdStrategy> currentStrategies) {
                    WMLogUtil.i(tag + "------onStrategyFail " + (currentStrategies != null ? currentStrategies.size() : 0));
                    VideoAdController.this.isBackgroundLoad = true;
                    if (strategyListener != null) {
                        strategyListener = null;
                    }
                    // A load failure arriving after an ad already loaded is dropped, so the caller
                    // never gets both success and failure.
                    if (VideoAdController.this.isAdLoaded) {
                        return;
                    }
                    // The ready map and strategy states are reset before splitByPrice runs, and
                    // then the failure is reported once through handleLoadFail.
                    resetLoadState();
                    VideoAdController.this.splitByPrice(currentStrategies, VideoAdController.this.adRequest);
                    reportLoadFailure(windMillError, null, null);
                }

                @Override
                public void adapterLoadPassFilter(AdStrategy newStrategy) {
                    newStrategy.bidding = isBidding;
                    if (WMLogUtil.isEnableLog)
                        WMLogUtil.i(tag + "---adapterLoadPassFilter: " + newStrategy.getNetworkName() + " id: " + newStrategy.getThirdPlacementId() + newStrategy.isReadyStrategy() + " " + isNeedInit2(newStrategy));
                    // A ready strategy already has a preload result, so checkLoadStatus replays
                    // that result instead of loading again.
                    if (newStrategy.isReadyStrategy()) {
                        checkLoadStatus(newStrategy);
                    } else {
                        if (isNeedInit2(newStrategy)) {
                            runOnExecutor(3, newStrategy);
                        } else {
                            adapterInitAndLoad(newStrategy);
                        }
                    }
                }

                @Override
                public void adapterLoadPassFilterBackup(AdStrategy newStrategy) {
                    newStrategy.bidding = isBidding;
                    if (WMLogUtil.isEnableLog)
                        WMLogUtil.i(tag + "-------adapterLoadPassFilterBackup--: " + newStrategy.getNetworkName());
                    // Backup strategies that are parallel or ready also reuse their existing
                    // state; the others are loaded now, through the executor with action 3 when
                    // isNeedInit2 holds.
                    if (newStrategy.isParallelType() || newStrategy.isReadyStrategy()) {
                        checkLoadStatus(newStrategy);
                    } else {
                        if (isNeedInit2(newStrategy)) {
                            runOnExecutor(3, newStrategy);
                        } else {
                            adapterInitAndLoad(newStrategy);
                        }
                    }
                }
            });
        }

        // Starts strategy loading; the loader gets this controller as connector and the handler,
        // so its work and timeouts use the same looper.
        strategyConfig.load(adRequest, this, handler);
    }

    /**
     * 展示广告
     *
     * @param activity   上下文
     * @param showParams 流程控制参数
     */
    public void showAd(final Activity activity, final HashMap<String, String> showParams) {
        try {
            if (activity != null) {
                // The root window insets are available only after the decor view is attached; when
                // they are null the previously stored insets stay in place.
                WindowInsets windInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (windInsets != null) {
                    ClientMetadata.getInstance().setWindInsets(windInsets);
                }
            }
            // Every adapter held by this controller is retained in the pool before showing;
            // adapterDidCloseAd and destroy release them.
            ConcurrentHashMap<String, WMAdBaseAdapter> adapterMap = getAdapterMap();
            if (adapterMap != null) {
                Iterator<WMAdBaseAdapter> it = adapterMap.values().iterator();
                while (it.hasNext()) {
                    AdapterPool.getInstance().retain(it.next());
                }
            }
            setActivityFilter(new AdapterResultCallback() {
                @Override
                public void onAdapterReady(WMAdBaseAdapter adAdapter, AdStrategy newStrategy) {
                    try {
                        if (adAdapter != null) {

                            // The status changes to Playing and the ready time is cleared before
                            // the show starts, so a loadAd during playback will not treat this ad
                            // as reusable.
                            adStatus = AdStatus.AdStatusPlaying;
                            lastReadyTime = 0L;
                            newStrategy.resetState();
                            // Show parameters are passed to the strategy and merged into the
                            // request options, so the later server reports and tracking entities
                            // carry the scene.
                            if (showParams != null) {
                                sceneId = showParams.get("scene_id");
                                sceneDesc = showParams.get("scene_desc");
                                newStrategy.setShowOptions(showParams);
                                try {
                                    if (adRequest != null && adRequest.getOptions() != null) {
                                        adRequest.getOptions().putAll(showParams);
                                    }
                                } catch (Exception e) {
                                    WMLogUtil.i("------getReadyAdapter--putAll: " + e);
                                }
                            }
                            // The open event is reported with a null adapter, so no platform
                            // request id is filled for it.
                            reportPointEvent(null, "vopen", newStrategy);
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only strategies with play mode 4 get a RewardTracker; the
                                    // tracker can close the ad itself, and that close goes through
                                    // adapterDidCloseAd like a normal close.
                                    if (newStrategy.getPlayMode() == 4) {
                                        rewardTracker = new RewardTracker(adAdapter.getChannelId(), loadId);
                                        rewardTracker.trackReward(newStrategy.getRewardPlacementId(), newStrategy.getRewardLoadId(), () -> closeAd(adAdapter, newStrategy));
                                    }
                                    adAdapter.showInnerAd(activity, null, newStrategy);
                                }

                                private void closeAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
                                    adapterDidCloseAd(adapter, strategy);
                                }
                            });
                        } else {
                            // Reached only when the callback receives a null adapter; the failure
                            // is reported both as an error event and to the play listener.
                            reportErrorEventInstance(null, "play", WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), "", WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                            notifyPlayError(WindMillError.ERROR_NOT_FOUND_ADAPTER);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPlayError(WindMillError windMillError) {
                    notifyPlayError(windMillError);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 查找可播放的adapter
     *
     * @param callback 播放状态回调
     */
    public void setActivityFilter(AdapterResultCallback callback) {
        // Three checks come before any adapter is examined: the status must be Ready, and both the
        // strategy list and the ready map must be non-empty; each failed check reports its own
        // error.
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + adStatus);
            if (callback != null) {
                callback.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        if (strategies.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (callback != null) {
                callback.onPlayError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }

        if (strategyMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (callback != null) {
                callback.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        WindMillError error = null;
        // Strategies are checked in list order and the first one that is ready, unexpired, valid
        // and whose adapter reports ready is shown; expired, invalid or not-ready entries are
        // reported as play errors and skipped.
        for (AdStrategy strategy : strategies) {
            ShowConfig rewardListener = getRewardListener();
            // error holds the result for the last strategy checked, so the error given to the
            // callback after the loop comes from the last strategy in the list, whether or not
            // that strategy is in the ready map.
            error = StrategyValidator.validate(strategy, rewardListener != null ? rewardListener.getRuleConfig() : null);
            // containsValue scans the map values, so only strategies that loaded successfully and
            // have not started playing are considered.
            if (strategyMap.containsValue(strategy)) {
                if (strategy.isExpired() || error != null) {
                    WindMillError expiredError = (error != null) ? error : WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                    reportErrorEventInstance(strategy, "play", expiredError.getErrorCode(), "", expiredError.getMessage());
                } else {
                    WMAdBaseAdapter adAdapter = getAdapter(strategy);
                    if (adAdapter != null && adAdapter.isReady(strategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "getReadyAdapter isReady true " + strategy.getNetworkName() + " load Id " + loadId);
                        if (callback != null) {
                            callback.onAdapterReady(adAdapter, strategy);
                            return;
                        }
                    } else {
                        WindMillError playError = WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY;
                        reportErrorEventInstance(strategy, "play", playError.getErrorCode(), "", playError.getMessage());
                    }
                }
            }
        }

        // Reached when no adapter was ready; the final validation error is reported if there was
        // one, and otherwise the generic not-ready error.
        if (callback != null) {
            if (error != null) {
                callback.onPlayError(error);
            } else {
                callback.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
        }
    }

    /**
     * adapter 加载广告
     *
     * @param strategy 策略
     */
    public boolean adapterInitAndLoad(final AdStrategy strategy) {
        // Returns true only when an adapter that has already loaded is reused at once; starting a
        // new load, and every failure, returns false.
        try {
            WMLogUtil.i("-----adapterInitAndLoad------" + strategy.getNetworkName() + " id: " + strategy.getChannelId() + " ");
            // An empty adapter name means no adapter class matches this strategy, which counts as
            // a load failure so the all-failed count still advances.
            String adapterName = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(adapterName)) {
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            final WMAdBaseAdapter adAdapter = initializeChannelAdapter(adRequest, strategy, adapterName, this);
            if (adAdapter != null) {
                // A failing adapter version check stops the load before any load event is
                // reported.
                WMAdapterError checkAdapterError = checkAdapterVersion(adAdapter, strategy);
                if (checkAdapterError != null) {
                    adapterDidFailToLoadAd(adAdapter, strategy, checkAdapterError);
                    return false;
                }
                // The current load id is stamped on the request and on the strategy before the
                // load and win reports that read it.
                this.adRequest.setLoadId(this.loadId);
                strategy.setLoadId(this.loadId);
                reportLoadStart(strategy);
                reportHbWin(adRequest, strategy, loadId);
                // A readyTimeout of 0 or less turns the check off. For example, with a
                // readyTimeout of 60000 ms and an adapter that became ready 90000 ms ago, 90000 >
                // 60000 marks the earlier load as stale.
                boolean isOverReadyTimeout = strategy.getReadyTimeout() > 0 && (System.currentTimeMillis() - adAdapter.getAdapterReadyTime()) > strategy.getReadyTimeout();
                WMLogUtil.i(tag + (System.currentTimeMillis() - adAdapter.getAdapterReadyTime()) + "-----adapterInitAndLoad---" + strategy.getReadyTimeout());
                // Bidding strategies reuse a fresh, loaded adapter as success and fail a stale
                // one; when the adapter has not loaded, a new load starts only if
                // prepareHbStrategy returns false.
                if (strategy.isBidding()) {
                    if (adAdapter.isLoadSuccess()) {
                        if (!isOverReadyTimeout) {
                            strategy.getChannelId();
                            WMLogUtil.i("---HB广告源Load复用已经ready的adapter:" + strategy.getNetworkName() + ":" + strategy.getThirdPlacementId());
                            adapterDidLoadAdSuccessAd(adAdapter, strategy);
                            return true;
                        } else {
                            adapterDidFailToLoadAd(adAdapter, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), "HB广告源加载后虽然处于Ready状态,但是已过期"));
                        }
                    } else {
                        WMLogUtil.i("HB广告源加载后但是不是Ready状态:" + strategy.getNetworkName() + ":" + strategy.getThirdPlacementId());
                        if (!prepareHbStrategy(strategy)) {
                            notifyWinResult(strategy, adAdapter);
                        }
                    }
                } else {
                    // Non-bidding strategies reuse a fresh, loaded adapter; anything else,
                    // including a stale load, starts a new load.
                    if (adAdapter.isLoadSuccess() && !isOverReadyTimeout) {
                        // For channel id 16 only, the two flags are set before the reuse is
                        // reported.
                        if (strategy.getChannelId() == 16) {
                            strategy.innerLoading = true;
                            adAdapter.isGdtLoadSuc = true;
                        }
                        WMLogUtil.i("Load复用已经ready的adapter:" + strategy.getNetworkName() + ":" + strategy.getThirdPlacementId());
                        // The ready report runs before the success handler, so the source listener
                        // and the ready event come before the Ready transition.
                        adapterDidLoadAdReady(adAdapter, strategy);
                        adapterDidLoadAdSuccessAd(adAdapter, strategy);
                        return true;
                    } else {
                        notifyWinResult(strategy, adAdapter);
                    }
                }
            } else {
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            // Any throwable during setup becomes an adapter load failure instead of escaping to
            // the strategy loader.
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * 启动加载超时计时并让adapter加载广告
     *
     * @param strategy 策略
     * @param adapter  adapter
     */
    private void notifyWinResult(final AdStrategy strategy, final WMAdBaseAdapter adapter) {
        // load timeout message for this strategy
        handler.removeMessages(2000, strategy);
        // Earlier timers for this strategy are removed first, so each strategy has at most one
        // pending timeout; a load timeout of 0 falls back to adTimeout, for example 0 becomes
        // 15000 ms.
        Message message = Message.obtain(handler, 2000, strategy);
        if (strategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(message, strategy.getLoadTimeout());
        } else {
            handler.sendMessageDelayed(message, adTimeout);
        }
        WMAdSourceStatusListener listener = getSourceStatusListener();
        // Marks the strategy as started before the source listener and the load itself.
        strategy.setStarted(true);
        if (listener != null) {
            AdInfo adInfo = new AdInfo(strategy);
            adInfo.fillData(adRequest);
            // For bidding strategies the start callbacks are skipped when loadedIds already holds
            // the key, since adapterLoadBiddingPrice reported them when the price load began.
            if (strategy.isBidding()) {
                if (!loadedIds.contains(strategy.getUniqueKey())) {
                    listener.onAdSourceBiddingStart(adInfo);
                    listener.onAdSourceLoadStart(adInfo);
                }
            } else {
                listener.onAdSourceLoadStart(adInfo);
            }
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                WMLogUtil.i("------loadInnerAd: " + strategy.innerLoading + " " + strategy.getThirdPlacementId());
                // innerLoading is cleared just before loadInnerAd, including the flag that the
                // reuse path sets for channel id 16.
                strategy.innerLoading = false;
                adapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, adRequest, strategy, false);
                // The load-start hook is called only after loadInnerAd has been started on the
                // main thread.
                onAdapterLoadStarted(strategy, adapter);
            }
        });
    }

    /**
     * adapter 预加载广告
     *
     * @param newStrategy 策略
     * @param isBid       是否为竞价
     */
    public void adapterLoadBiddingPrice(final AdStrategy newStrategy, final boolean isBid) {
        // isBid picks which listener receives failures: true sends them to strategyListener, false
        // to preloadListener.
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + newStrategy.getNetworkName() + " " + newStrategy.getChannelId() + ":" + isBid);
            String adapterName = AdapterNameResolver.resolve(newStrategy);
            if (TextUtils.isEmpty(adapterName)) {
                notifyStrategyListener(isBid, newStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(adRequest, newStrategy, adapterName, this);
            if (adapter != null) {
                reportLoadStart(newStrategy);
                this.adRequest.setLoadId(this.loadId);
                newStrategy.setLoadId(this.loadId);
                newStrategy.setStarted(true);
                // Do not report repeated loading results
                this.loadedIds.add(newStrategy.getUniqueKey());
                WMAdSourceStatusListener listener = getSourceStatusListener();
                if (listener != null) {
                    AdInfo adInfo = new AdInfo(newStrategy);
                    adInfo.fillData(this.adRequest);
                    if (isBid)
                        listener.onAdSourceBiddingStart(adInfo);
                    listener.onAdSourceLoadStart(adInfo);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(getTopActivity(newStrategy.getChannelId()), null, adRequest, newStrategy, isBid);
                    }
                });
            } else {
                notifyStrategyListener(isBid, newStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            notifyStrategyListener(isBid, newStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Routes a setup failure during the strategy phase to the listener that started it; when that
     * listener is null the failure is dropped.
     */
    private void notifyStrategyListener(boolean isBid, AdStrategy strategy, WMAdapterError adapterError) {
        if (isBid) {
            if (strategyListener != null)
                strategyListener.onLoadFailed(strategy, adapterError);
        } else {
            if (null != preloadListener) {
                preloadListener.onPreloadFailed(strategy, adapterError, "ready");
            }
        }
    }

    /**
     * 获取已就绪且未过期的广告信息
     *
     * @return 广告信息列表
     */
    @Override
    public List<AdInfo> getAdInfoList() {
        // Returns null unless the status is Ready and the ready map has entries; expired
        // strategies are left out, so the list may be empty.
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return null;
            }
            if (strategyMap != null && strategyMap.size() > 0) {
                ArrayList<AdInfo> list = new ArrayList<>();
                for (Map.Entry<String, AdStrategy> stringAdStrategyEntry : strategyMap.entrySet()) {
                    AdStrategy value = stringAdStrategyEntry.getValue();
                    if (!value.isExpired()) {
                        AdInfo adInfo = new AdInfo(value);
                        adInfo.fillData(adRequest);
                        list.add(adInfo);
                    }
                }
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the ready strategies in list order, using the same tests as setActivityFilter, and
     * returns true at the first adapter that reports ready; otherwise it reports an error event
     * and returns false.
     */
    public boolean notifyBidResultFail() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            for (AdStrategy strategy : strategies) {
                ShowConfig rewardListener = getRewardListener();
                WindMillError error = StrategyValidator.validate(strategy, rewardListener != null ? rewardListener.getRuleConfig() : null);
                if (strategyMap.containsValue(strategy) && !strategy.isExpired() && error == null) {
                    WMAdBaseAdapter wmAdBaseAdapter = getAdapter(strategy);
                    if (wmAdBaseAdapter != null && wmAdBaseAdapter.isReady(strategy)) {
                        isHbFinished = true;
                        return true;
                    }
                }
            }
            reportErrorEventInstance(null, "ready", WindMillError.ERROR_ALLAD_NOT_READY.getErrorCode(), "", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears readiness for every strategy, so a later show finds no ready ad and the strategies
     * can be loaded again.
     */
    public void resetLoadState() {
        adStatus = AdStatus.AdStatusNone;
        strategyMap.clear();
        lastReadyTime = 0L;
        if (strategies != null) {
            for (AdStrategy item : strategies) {
                item.resetState();
            }
        }
    }


    /**
     * 广告退出逻辑
     */

    public void destroy(boolean isHB) {
        // All pending timeouts and posted runnables on the handler are removed first, so none of
        // them fire during or after teardown.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        List<AdStrategy> loadStrategies = strategies;
        if (loadStrategies != null) {
            for (AdStrategy strategy : loadStrategies) {
                WMAdBaseAdapter adapter = getAdapter(strategy);
                if (adapter != null) {
                    WMLogUtil.i("---controller destroy adAdapter " + adapter.getClass().getSimpleName());
                    // Each adapter is released from the pool before it is destroyed, matching the
                    // retain done in showAd.
                    AdapterPool.getInstance().release(adapter);
                    adapter.destroy();
                }
            }
        }
        if (strategyConfig != null)
            strategyConfig.release();

        // With the listeners cleared, callbacks still queued elsewhere become no-ops through their
        // null checks.
        this.loadListener = null;
        this.playListener = null;
        setSourceStatusListener(null);
        isLoadFinished = false;
        reportDestroy(isHB, loadId, adRequest, null);
        destroyAdapters();
    }

    /**
     * Reports the error with the loader's current waterfall, then passes it to handleLoadFail;
     * exceptions from either step are only printed.
     */
    private void reportLoadFailure(WindMillError windMillError, AdStrategy newStrategy, String readyCallback) {
        try {
            final LoadConfig waterfall = strategyConfig != null ? strategyConfig.getWaterfall() : null;
            reportCallbackError(newStrategy, waterfall, loadId, adRequest, windMillError, readyCallback);
            handleLoadFail(windMillError);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first failure of a load reaches a listener: isLoadFinished is set to true on the
     * way in.
     */
    private void handleLoadFail(WindMillError windMillError) {
        if (windMillError != null)
            WMLogUtil.i("---LoadFail--mIsAutoLoad " + isLoadFinished + windMillError.getErrorCode() + " " + windMillError.getMessage());

        if (!isLoadFinished) {
            isLoadFinished = true;
            // Auto loads, and controllers without a handler, notify only autoLoadListener, and
            // only when isBidding is set; loadListener is not called on this branch.
            if (handler == null || isBidding) {
                if (this.isBidding) {
                    if (this.autoLoadListener != null) {
                        this.autoLoadListener.onAutoAdLoadFail(windMillError, this.placementId);
                    }
                }
                return;
            }
            // For the loading and interval errors the finished flag goes back to false, so the
            // load already in progress can still report its own result; any other error resets the
            // load timeout.
            if ((windMillError != null && windMillError.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode())
                    || (windMillError != null && windMillError.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode())
            ) {
                isLoadFinished = false;
            } else {
                resetTimeout(handler);
            }
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onVideoAdLoadFail(windMillError, placementId);
                    }
                }
            });
        }
    }


    /**
     * 上报开始加载
     *
     * @param newStrategy 策略
     */
    private void reportLoadStart(AdStrategy newStrategy) {
        // Load events mark the execution scene as 0 after the strategy phase and 1 during it, and
        // add consent and active-id values.
        PointReporter.report("load", adRequest, newStrategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) o;
                    entity.setLoad_id(VideoAdController.this.loadId);
                    entity.setIs_out_sdk("1");
                    entity.setExecution_scene(isBackgroundLoad ? "0" : "1");
                    if (waterfall != null) {
                        entity.setLoad_model(String.valueOf(waterfall.loadModel));
                        entity.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }

                    HashMap<String, String> extra = new HashMap<>();
                    // The values are inverted: an adult user gives is_minor 0, and a personalized
                    // setting gives is_unpersonalized 0.
                    extra.put("is_minor", ConsentManager.getInstance().isAdult() ? "0" : "1");
                    extra.put("is_unpersonalized", ConsentManager.getInstance().isPersonalized() ? "0" : "1");
                    extra.put("active_id", ActiveIdManager.getInstance().getActiveId());
                    entity.setOptions(extra);
                }
            }
        });

    }

    /**
     * @param newStrategy 策略
     */
    private void checkLoadStatus(AdStrategy newStrategy) {
        // Replays a result stored on the strategy; when it is still loading, nothing happens, and
        // the adapter's own callback will arrive later.
        if (newStrategy.isLoadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(newStrategy), newStrategy);
        } else if (newStrategy.isLoadFailed()) {
            WMAdapterError error = newStrategy.getPreloadAdapterError();
            // A failed strategy without a stored error still gets a generic adapter-load error, so
            // the failure path always receives a non-null error.
            error = error == null ? new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null") : error;
            adapterDidFailToLoadAd(getAdapter(newStrategy), newStrategy, error);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + newStrategy.getNetworkName());
        }
    }

    /**
     * 构建奖励/展示校验上报的请求体
     *
     * @param newStrategy 策略
     * @return 请求体
     */
    private JSONObject buildReportJson(AdStrategy newStrategy) {
        // Builds the body shared by the show and reward server reports from the request and the
        // strategy; a JSONException is rethrown as a RuntimeException.
        JSONObject reportJson = new JSONObject();
        try {
            reportJson.put("userId", this.adRequest.getUserId());
            reportJson.put("placementId", this.adRequest.getPlacementId());
            reportJson.put("ecpm", newStrategy.getEcpm());
            reportJson.put("loadId", newStrategy.getLoadId());
            reportJson.put("channelId", newStrategy.getChannelId());
            reportJson.put("thirdAppId", newStrategy.getThirdAppId());
            reportJson.put("thirdPlacementId", newStrategy.getThirdPlacementId());
            reportJson.put("sdkVersion", "4.6.822");
            reportJson.put("gameVersion", ClientMetadata.getInstance().getAppVersion());
            reportJson.put("mask", newStrategy.getMask());
            reportJson.put("timestamp", newStrategy.getTimestamp());
            reportJson.put("checkMask", newStrategy.getCheckMask());
            reportJson.put("uid", ClientMetadata.getUid());
            // The third-party price is added only when it is present.
            if (!TextUtils.isEmpty(newStrategy.getThirdCodePrice())) {
                reportJson.put("thirdCodePrice", newStrategy.getThirdCodePrice());
                WMLogUtil.d("WMJsonRequest-----pecm- " + newStrategy.getThirdCodePrice());
            }
            reportJson.put("custom", JSONSerializer.Serialize(this.adRequest.getOptions()));
            // For channel id 22 the network info may carry a real placement id, which is added
            // only when it is non-null.
            if (newStrategy.getChannelId() == 22 && newStrategy.getNetworkInfo() != null) {
                Object ritId = newStrategy.getNetworkInfo().get("adnNetworkRitId");
                if (ritId != null) {
                    reportJson.put("thirdRealPlacementId", String.valueOf(ritId));
                }
            }
            return reportJson;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Fills common fields of a tracking event; the active id is added only for the start event,
     * and the platform request id comes from the given adapter.
     */
    private void reportPointEvent(final WMAdBaseAdapter adapter, final String eventCode, final AdStrategy newStrategy) {
        PointReporter.report(eventCode, adRequest, newStrategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) o;
                    entity.setLoad_id(newStrategy.getLoadId());
                    entity.setScene_id(sceneId);
                    entity.setScene_desc(sceneDesc);
                    entity.setEcpm(String.valueOf(newStrategy.getEcpm()));
                    entity.setSub_category(String.valueOf(newStrategy.getSubCategory()));
                    entity.setCurrency_coefficient(String.valueOf(newStrategy.getCurrencyCoefficient()));
                    Float exchangeRate = newStrategy.getExchangeRate();
                    if (exchangeRate != null) {
                        entity.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    if (waterfall != null) {
                        entity.setLoad_model(String.valueOf(waterfall.loadModel));
                        entity.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    if ("start".equals(eventCode)) {
                        entity.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    }
                    fillPlatformRequestId(adapter, entity);
                }
            }
        });
    }

    /**
     * 包装Reward报表
     *
     * @param newStrategy 策略
     * @return Reward报表实体
     */
    private RewardReport createPlayEntity(AdStrategy newStrategy) {
        // Only ad type 1 gets a reward report; it is cached under the strategy's load id so
        // adapterDidRewardAd can find the report built at play start.
        if (newStrategy != null) {
            if (adRequest != null && adRequest.getAdType() == 1) {
                JSONObject reportJson = buildReportJson(newStrategy);
                RewardReport reportEntity = new RewardReport(reportJson, newStrategy.getCallbackUrl(), newStrategy.getRewardKey());
                reportEntity.setExtra(newStrategy.getRewardParams());
                ReportCache.getInstance().put(newStrategy.getLoadId(), reportEntity);
                return reportEntity;
            }
        }

        return null;
    }

    /**
     * 上报展示结果（本地校验）
     */
    private void reportShowRequest(final RewardReport reportEntity, AdStrategy newStrategy, final WMAdBaseAdapter adapter) {
        // Sends the show check for ad type 1 only, and only when both the built URL and the
        // request body are non-empty.
        if (reportEntity != null && adRequest != null && adRequest.getAdType() == 1) {
            try {
                JSONObject jsonReport = reportEntity.getJson();
                final String reportUrl = UrlBuilder.buildShowUrl(this.adRequest, newStrategy.getLoadId(), reportEntity.getShowUrl());
                if (!TextUtils.isEmpty(reportUrl)) {
                    String rquestBody = "";
                    if (jsonReport != null) {
                        // The adapter's reward transaction id is added to the body only when it is
                        // present.
                        String thirdTransId = getRewardTransId(adapter);
                        if (!TextUtils.isEmpty(thirdTransId)) {
                            jsonReport.put("thirdTransId", thirdTransId);
                        }
                        rquestBody = jsonReport.toString();
                    }
                    if (!TextUtils.isEmpty(rquestBody)) {
                        String showUrl;
                        // A report URL without '?' gets '?' plus the server query string; a URL
                        // that already has a query gets '&' instead.
                        if (reportUrl.indexOf('?') == -1) {
                            showUrl = reportUrl + "?" + WMSdkConfig.getServerQueryString();
                        } else {
                            showUrl = reportUrl + "&" + WMSdkConfig.getServerQueryString();
                        }
                        // The request event is reported before sending, and ShowRequestCallback
                        // reports the result when the request finishes.
                        PointReporter.report("server_show_request", adRequest, newStrategy, strategyConfig, this::initPointEntityOptions);

                        RequestSender.send(showUrl, rquestBody, 1, reportEntity.getHeaders(), adRequest, new ShowRequestCallback(this, newStrategy, reportEntity, adapter));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the reward report to the URL built from the report's reward URL; nothing is sent when
     * that URL is empty.
     */
    private void sendRewardReport(RewardReport reportEntity, AdStrategy newStrategy, WMAdBaseAdapter adapter) {

        String callbackUrl = reportEntity.getRewardUrl();
        String reportUrl = UrlBuilder.buildRewardUrl(adRequest, newStrategy.getLoadId(), callbackUrl);
        if (!TextUtils.isEmpty(reportUrl)) {
            JSONObject jsonReport = buildReportJson(newStrategy);
            try {
                // The network ad type code comes from the strategy: ad type 1 gives "5"; otherwise
                // a sub type of 2 gives "2", 4 gives "4", and any other sub type gives "1".
                String networkAdType = "1";
                if (newStrategy.getAdType() == 1) {
                    networkAdType = "5";
                } else {
                    int adSubType = newStrategy.getAdSubType();
                    if (adSubType == 2) {
                        networkAdType = "2";
                    } else if (adSubType == 4) {
                        networkAdType = "4";
                    } else {
                        networkAdType = "1";
                    }
                }
                jsonReport.put("networkAdType", networkAdType);
                // The transaction id and a reward timestamp in milliseconds are added together,
                // and only when the adapter gives a transaction id.
                String thirdTransId = getRewardTransId(adapter);
                if (!TextUtils.isEmpty(thirdTransId)) {
                    try {
                        jsonReport.put("thirdTransId", thirdTransId);
                        jsonReport.put("rewardTimestamp", String.valueOf(System.currentTimeMillis()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
            String rquestBody = "";
            if (jsonReport != null) {
                rquestBody = jsonReport.toString();
            }
            if (!TextUtils.isEmpty(rquestBody)) {
                try {
                    String rewardUrl;
                    if (reportUrl.indexOf('?') == -1) {
                        rewardUrl = reportUrl + "?" + WMSdkConfig.getServerQueryString();
                    } else {
                        rewardUrl = reportUrl + "&" + WMSdkConfig.getServerQueryString();
                    }
                    // The request event is reported first, then the report is sent with type 2,
                    // and RewardRequestCallback reports when it finishes.
                    PointReporter.report("server_reward_request", adRequest, newStrategy, strategyConfig, this::initPointEntity);
                    RequestSender.send(rewardUrl, rquestBody, 2, reportEntity.getHeaders(), adRequest, new RewardRequestCallback(this, newStrategy));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Play errors always reach the listener through postToMainThread, whatever thread reported
     * them.
     */
    private void notifyPlayError(final WindMillError windMillError) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (playListener != null) {
                    playListener.onVideoAdPlayError(windMillError, placementId);
                }
            }
        });
    }

    /**
     * 策略加载回调
     *
     * @param action   加载方式
     * @param strategy 策略
     */
    @Override
    public void onStrategyStart(int action, AdStrategy strategy) {
        // Maps the executor's action codes back to load calls: 1 is a preload, 2 a bid price load,
        // 3 an init-and-load; any other code does nothing.
        if (action == 1) {
            adapterLoadBiddingPrice(strategy, false);
        } else if (action == 2) {
            adapterLoadBiddingPrice(strategy, true);
        } else if (action == 3) {
            adapterInitAndLoad(strategy);
        }
    }

    @Override
    public void onAdapterError(AdStrategy newStrategy, WMAdapterError error) {
        // Timeouts and other adapter errors from outside the adapter go through the same failure
        // path, using whatever adapter is registered for the strategy.
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + newStrategy.getNetworkName());
        WMAdBaseAdapter adapter = getAdapter(newStrategy);
        adapterDidFailToLoadAd(adapter, newStrategy, error);
    }

    /**
     * Has two modes. During the strategy phase it only forwards the failure to the loader's
     * listeners; after that phase it updates the waterfall bookkeeping and may end the whole load
     * as no fill.
     */
    @Override
    public void adapterDidFailToLoadAd(WMAdBaseAdapter adAdapter, final AdStrategy newStrategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + newStrategy.getNetworkName() + "], error = [" + error + "]");
        if (isBackgroundLoad) {
            WMAdSourceStatusListener listener = getSourceStatusListener();
            // The source listener hears about a failure at most once per strategy, and channel
            // timeout errors are not reported to it.
            if (listener != null
                    && newStrategy.isReportable()
                    && !newStrategy.isReported()
                    && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                newStrategy.setReported(true);
                AdInfo adInfo = new AdInfo(newStrategy);
                adInfo.fillData(adRequest);
                listener.onAdSourceLoadFailed(adInfo, error);
            }
            if (!newStrategy.isLoadFailed()) {
                reportErrorEventInstance(newStrategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            }
            // Results for strategies that are not in the current list belong to an older load and
            // are ignored once they have been reported.
            if (strategies != null && !strategies.contains(newStrategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }
            handler.removeMessages(2000, newStrategy);
            // Errors are keyed by network name and third-party placement id, so repeated failures
            // of the same source count once toward the total.
            adapterErrors.put(newStrategy.getNetworkName() + "-" + newStrategy.getThirdPlacementId(), error);
            newStrategy.setLoadResult(true, error);
            // A waiting parallel strategy only clears its waiting flag on this first result; the
            // rest of the failure handling does not run.
            if (newStrategy.isParallelType()) {
                if (newStrategy.isWaiting()) {
                    newStrategy.setWaiting(false);
                    return;
                }
            } else if (newStrategy.isReadyStrategy()) {
                if (this.preloadListener != null) {
                    this.preloadListener.onPreloadDone(newStrategy);
                }
                if (newStrategy.isRetryable()) {
                    newStrategy.setRetryable(false);
                    return;
                }
            }
            // A failure may make another strategy that already loaded the one to show; if so, it
            // is handled as a success instead.
            AdStrategy successStrategy = getWhenFailReadyStrategy(strategyConfig, newStrategy);
            if (successStrategy != null) {
                WMAdBaseAdapter adapter = getAdapter(successStrategy);
                adapterDidLoadAdSuccessAd(adapter, successStrategy);
                return;
            }
            if (strategyConfig != null) {
                strategyConfig.markFailed(newStrategy);
            }
            // The load fails as no fill only when every strategy has an error entry and the status
            // is still Loading; for example, 3 strategies with 3 distinct error keys end the load.
            if (adapterErrors.keySet().size() == strategies.size()) {
                if (adStatus == AdStatus.AdStatusLoading) {
                    lastReadyTime = 0;
                    resetLoadState();
                    handler.removeMessages(2000);
                    resetTimeout(handler);
                    reportLoadFailure(WindMillError.ERROR_AD_NO_FILL.copy(), newStrategy, null);
                }
            }
        } else {
            // Strategy-phase failures go to the price listener for bidding strategies and to the
            // preload listener for ready strategies; other strategies reach only the source
            // listener.
            if (newStrategy.isBidding()) {
                if (this.strategyListener != null) {
                    this.strategyListener.onLoadFailed(newStrategy, error);
                }
            } else if (newStrategy.isReadyStrategy()) {
                if (this.preloadListener != null) {
                    this.preloadListener.onPreloadFailed(newStrategy, error, "ready");
                }
            }
            WMAdSourceStatusListener listener = getSourceStatusListener();
            if (listener != null
                    && newStrategy.isReportable()
                    && !newStrategy.isReported()
                    && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                newStrategy.setReported(true);
                AdInfo adInfo = new AdInfo(newStrategy);
                adInfo.fillData(adRequest);
                listener.onAdSourceLoadFailed(adInfo, error);
            }
        }
    }

    @Override
    public void adapterDidLoadAdSuccessAd(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
        WMLogUtil.i("---adapterDidLoadAdSuccessAd() called with: strategy = [" + newStrategy.getNetworkName() + "] " + isBackgroundLoad);
        // During the strategy phase a success is passed to the preload listener and nothing else
        // happens here.
        if (!isBackgroundLoad) {
            if (null != this.preloadListener) {
                this.preloadListener.onPreloadSuccess(newStrategy, adapter);
            }
        } else {
            if (this.strategies != null && !this.strategies.contains(newStrategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
            // The strategy's timeout is cancelled and the strategy is marked loaded, before the
            // parallel and retry checks that may return early.
            handler.removeMessages(2000, newStrategy);
            newStrategy.setLoaded(true);
            WMLogUtil.i(tag + "---adapterDidLoadAdSuccessAd isParallelType " + newStrategy.isParallelType() + " " + newStrategy.isReadyStrategy());
            if (newStrategy.isParallelType()) {
                if (newStrategy.isWaiting()) {
                    newStrategy.setWaiting(false);
                    return;
                }
            } else if (newStrategy.isReadyStrategy()) {
                if (this.preloadListener != null) {
                    this.preloadListener.onPreloadDone(newStrategy);
                }
                // Retry operation, do not report initiative once
                if (newStrategy.isRetryable()) {
                    newStrategy.setRetryable(false);
                    return;
                }
            }
            if (adapter != null) {
                newStrategy.setReadyTime(adapter.getAdapterReadyTime());
            }
            if (strategyMap != null) {
                // When the strategy has no channel object yet, the adapter's object is copied,
                // with a flag set for channel ids in specialChannelIds.
                if (newStrategy.getChannelObject() == null && adapter != null) {
                    newStrategy.setChannelObject(adapter.getChannelObject(), AdStrategy.specialChannelIds.contains(newStrategy.getChannelId()));
                }
                // Ready strategies are keyed by unique key; setActivityFilter and
                // notifyBidResultFail look for them here.
                strategyMap.put(newStrategy.getUniqueKey(), newStrategy);
            }
            // The placement is marked ready only when isWhenSuccessReady accepts this strategy;
            // otherwise it stays in the map until a later result makes it eligible.
            if (isWhenSuccessReady(strategyConfig, newStrategy)) {
                onAdapterReady(adapter, newStrategy);
            }
        }

    }

    @Override
    public void adapterDidLoadAdReady(WMAdBaseAdapter adapter, final AdStrategy strategy) {
        // The source listener hears about success at most once per strategy, through the same
        // isReported flag that the failure path uses.
        try {
            WMAdSourceStatusListener listener = getSourceStatusListener();
            if (listener != null
                    && strategy.isReportable()
                    && !strategy.isReported()) {
                strategy.setReported(true);
                AdInfo adInfo = new AdInfo(strategy);
                adInfo.fillData(adRequest);
                listener.onAdSourceLoadSuccess(adInfo);
            }
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getNetworkName() + "] ");
            PointReporter.report("ready", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind entity = (PointEntityWind) o;
                        entity.setLoad_id(VideoAdController.this.loadId);
                        entity.setExecution_scene(isBackgroundLoad ? "0" : "1");
                        if (waterfall != null) {
                            entity.setLoad_model(String.valueOf(waterfall.loadModel));
                            entity.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        fillPlatformRequestId(adapter, entity);
                    }
                }

            });
            // Code 0 marks this as a ready event for the event reporter; adapterDidStartPlayingAd
            // sends code 1 at play start.
            AdEventReporter.getInstance().report(0, this.adRequest.getPlacementId(), strategy, getRequestId(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy strategy, String ecpm) {

        // A null strategy is ignored; otherwise the price is stored as both the eCPM and the bid
        // price before the loader is told.
        if (strategy != null) {
            WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getNetworkName() + "], price = [" + ecpm + "]");
            strategy.setEcpmPrice(ecpm);
            strategy.setBidPrice(ecpm);
            if (strategyListener != null) {
                strategyListener.onPriceReady(strategy, ecpm);
            }
        }
    }

    public void onAdapterReady(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
        // The loss report and the loader's onReady run on every call, even when the status checks
        // below return early.
        reportLowPriceLoss(adRequest, strategies, newStrategy, loadId);
        if (strategyConfig != null) {
            strategyConfig.onReady();
        }
        // Only the first ready strategy of a Loading load moves the status to Ready and notifies a
        // listener; later ones, or ones outside a load, stop here.
        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            return;
        }
        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        resetTimeout(handler);
        // Recording the ready time lets a later loadAd reuse this ad until it expires.
        lastReadyTime = System.currentTimeMillis();
        EventTracker.addEvent(400, this.adRequest, newStrategy, UrlBuilder.defaultParams);
        notifyAdapterReady(adapter, newStrategy, loadId, adRequest);
        WMLogUtil.i(tag + "--mIsAutoLoad:LoadAdSuccess " + isBidding + " " + (autoLoadListener != null));
        // Explicit loads notify loadListener on the main thread, and auto loads notify
        // autoLoadListener directly.
        if (!isBidding) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onVideoAdLoadSuccess(placementId);
                    }
                }
            });
        } else {
            if (autoLoadListener != null) {
                autoLoadListener.onAutoAdLoadSuccess(placementId);
            }
        }
    }

    @Override
    public void adapterDidStartPlayingAd(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
        try {
            WMLogUtil.i(tag + "---StartPlay strategy = " + newStrategy + (playListener != null) + " " + (getActivity() != null));
            // Each play start is recorded with the frequency controller, keyed by channel id,
            // placement id and third-party placement id.
            final FreEntity entity = new FreEntity(newStrategy.getChannelId(), this.adRequest.getPlacementId(), newStrategy.getThirdPlacementId());
            FrequencyController.getInstance().addEntity(entity);
            sendTobidTracking("start", newStrategy, this.adRequest);
            if (isReplay) {
                EventTracker.addEvent(600, this.adRequest, newStrategy, UrlBuilder.defaultParams);
            }
            EventTracker.addEvent(700, this.adRequest, newStrategy, UrlBuilder.defaultParams);
            RewardReport reportEntity = createPlayEntity(newStrategy);
            // The show check is sent only when the strategy has a non-zero check mask and the
            // reward report has a show URL.
            if (newStrategy.getCheckMask() != 0) {
                if (reportEntity != null && !TextUtils.isEmpty(reportEntity.getShowUrl())) {
                    this.adRequest.ischeckCheat(loadId);
                    reportShowRequest(reportEntity, newStrategy, adapter);
                }
            }
            // The strategy leaves the ready map once it starts playing, so it cannot be shown
            // again or count as ready for a later loadAd.
            if (strategyMap.containsKey(newStrategy.getUniqueKey())) {
                strategyMap.remove(newStrategy.getUniqueKey());
            }
            reportPointEvent(adapter, "start", newStrategy);
            AdEventReporter.getInstance().report(1, this.adRequest.getPlacementId(), newStrategy, getRequestId(adapter));

            // createAdInfo runs before the play listener reads adInfo in the runnables below.
            createAdInfo(this.adRequest, newStrategy);
            WMLogUtil.i(tag + "---StartPlay onVideoAdPlayStart 000 ");
            if (playListener != null) {
                // The flag is read before being set, so the first start passes false and any later
                // start of the same strategy passes true.
                boolean isPlayReport = newStrategy.isPlayReported();
                if (!isPlayReport) {
                    newStrategy.setPlayReported(true);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WMLogUtil.i(tag + "---StartPlay onVideoAdPlayStart getActivity ");
                            if (playListener != null) {
                                playListener.onVideoAdPlayStart(adInfo, isPlayReport);
                            }
                        }
                    });
                } else {
                    WMLogUtil.i(tag + "---StartPlay onVideoAdPlayStart  ");
                    playListener.onVideoAdPlayStart(adInfo, isPlayReport);
                }

            }
        } catch (Exception e) {
            WMLogUtil.i(tag + "---StartPlay e = " + e.getMessage());
        }
    }

    @Override
    public void adapterDidCloseAd(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
        EventTracker.addEvent(1000, this.adRequest, newStrategy, UrlBuilder.defaultParams);
        // Releases the pool retain taken in showAd for this adapter.
        AdapterPool.getInstance().release(adapter);
        if (rewardTracker != null) {
            // When the reward tracker handles the close itself, the method returns at once, and
            // the close report and the listener callback are skipped.
            if (rewardTracker.tryHandleClose(adapter.getChannelId(), loadId)) {
                return;
            }
            rewardTracker.clear();
        }

        // After a close, the placement has no reusable ready ad.
        lastReadyTime = 0L;
        PointReporter.report("close", adRequest, newStrategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) o;
                    entity.setLoad_id(VideoAdController.this.loadId);
                    entity.setScene_id(sceneId);
                    entity.setScene_desc(sceneDesc);
                    if (newStrategy.getPlayMode() == 4) {
                        // The auto_close option is set only for play mode 4: 1 when the tracker
                        // reports an automatic close, otherwise 0.
                        entity.getOptions().put("auto_close", rewardTracker != null && rewardTracker.isAutoClose() ? "1" : "0");
                    }
                    entity.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    fillPlatformRequestId(adapter, entity);
                }
            }
        });
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                updateAdInfo(adRequest, newStrategy);
                if (playListener != null) {
                    playListener.onVideoAdClosed(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidAdClick(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
        // Clicks are also passed to the reward tracker when one exists for the current show.
        if (rewardTracker != null) {
            rewardTracker.onClick();
        }
        PointReporter.report("click", adRequest, newStrategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) o;
                    entity.setScene_id(sceneId);
                    entity.setScene_desc(sceneDesc);
                    entity.setLoad_id(loadId);
                    entity.setCurrency_coefficient(String.valueOf(newStrategy.getCurrencyCoefficient()));
                    Float exchangeRate = newStrategy.getExchangeRate();
                    if (exchangeRate != null) {
                        entity.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    entity.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    fillPlatformRequestId(adapter, entity);
                }
            }
        });
        // adInfo is refreshed before the click listener reads it.
        updateAdInfo(adRequest, newStrategy);
        if (playListener != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onVideoAdClicked(adInfo);
                        }
                    }
                });
            } else {
                playListener.onVideoAdClicked(adInfo);
            }
        }
    }

    @Override
    public void adapterDidAdClickDownload(WMAdBaseAdapter adapter, AdStrategy newStrategy) {
        if (rewardTracker != null) {
            rewardTracker.onDownloadClick();
        }
    }

    @Override
    public void adapterDidPlayEndAd(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
        try {
            WMLogUtil.i(tag + "---PlayEnd strategy = " + newStrategy + (playListener != null) + " " + (getActivity() != null));
            updateAdInfo(adRequest, newStrategy);
            if (playListener != null) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WMLogUtil.i(tag + "---PlayEnd onVideoAdPlayEnd getActivity ");
                            if (playListener != null) {
                                playListener.onVideoAdPlayEnd(adInfo);
                            }
                        }
                    });
                } else {
                    WMLogUtil.i(tag + "---PlayEnd onVideoAdPlayEnd ");
                    playListener.onVideoAdPlayEnd(adInfo);
                }
            }
        } catch (Exception e) {
            WMLogUtil.i(tag + "---PlayEnd  e " + e.getMessage());
        }

    }

    @Override
    public void adapterDidSkipAd(WMAdBaseAdapter adapter, final AdStrategy newStrategy) {
    }

    @Override
    public void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, final AdStrategy strategy, final WMAdapterError adapterError) {

        try {
            // The message of the play error is replaced with a JSON map from the network name to
            // the adapter error; if that fails, the exception message is used instead.
            WindMillError windError = WindMillError.ERROR_AD_PLAY;
            HashMap<String, WMAdapterError> errorMap = new HashMap<>();
            errorMap.put(strategy.getNetworkName(), adapterError);
            windError.setMessage(JSONSerializer.Serialize(errorMap));

            reportErrorEventInstance(strategy, "play", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
            notifyPlayError(windError);
        } catch (Exception e) {
            WindMillError windError = WindMillError.ERROR_AD_PLAY;
            windError.setMessage(e.getMessage());
            notifyPlayError(windError);
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidRewardAd(WMAdBaseAdapter adapter, AdStrategy newStrategy, boolean isReward) {
        WMLogUtil.d("---adapterDidRewardAd() called with: strategy = [" + newStrategy.getNetworkName() + "], isReward = [" + isReward + "]" + newStrategy.getExtraData());
        // The adapter's transaction id is preferred; a transId entry in the strategy's extra data
        // is used only when the adapter gives none.
        String rewardTransId = getRewardTransId(adapter);
        if (TextUtils.isEmpty(rewardTransId) && newStrategy.getExtraData() != null && newStrategy.getExtraData().containsKey("transId")) {
            rewardTransId = (String) newStrategy.getExtraData().get("transId");
        }
        newStrategy.setRewarded(isReward);
        EventTracker.addEvent(800, adRequest, newStrategy, UrlBuilder.defaultParams);
        final String finalTransId = rewardTransId;
        PointReporter.report("reward", adRequest, newStrategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) o;
                    entity.setScene_id(sceneId);
                    entity.setScene_desc(sceneDesc);
                    entity.setLoad_id(loadId);
                    if (!TextUtils.isEmpty(finalTransId)) {
                        entity.setPlatform_trans_id(finalTransId);
                    }
                    if (adRequest != null) {
                        entity.getOptions().put("request_options", entity.toJsonString(adRequest.getOptions()));
                    }
                    if (newStrategy.getChannelId() == 16 && newStrategy.getExtraData() != null) {
                        Object rewardAction = newStrategy.getExtraData().get("rewardAction");
                        if (rewardAction != null) {
                            entity.setReward_action(String.valueOf(rewardAction));
                        } else {
                            entity.setReward_action("0");
                        }
                    }
                    fillPlatformRequestId(adapter, entity);
                }
            }
        });

        // The server reward report is sent at most once per load, though the tracking event and
        // the listener callback run on every reward callback.
        if (!isRewardGiven) {
            isRewardGiven = true;

            // The report cached at play start is reused, and it is built now only when the cache
            // has none for this load id.
            RewardReport rewardReport = ReportCache.getInstance().get(loadId);
            if (rewardReport == null) {
                rewardReport = createPlayEntity(newStrategy);
            }
            this.adRequest.ischeckCheat(loadId);

            if (rewardReport != null) {
                // The report is sent when its reward status is 1 or when the strategy has no check
                // mask.
                if (rewardReport.getRewardStatus() == 1 || newStrategy.getCheckMask() == 0) {
                    sendRewardReport(rewardReport, newStrategy, adapter);
                }

            }
        }
        updateAdInfo(adRequest, newStrategy);
        if (playListener != null) {
            // The reward info carries the load id, the chosen transaction id, the user id and any
            // extra data from the strategy.
            final WMRewardInfo wmRewardInfo = new WMRewardInfo(isReward, loadId, rewardTransId, adRequest.getUserId());
            if (newStrategy.getExtraData() != null) {
                wmRewardInfo.setCustomData(newStrategy.getExtraData());
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onVideoAdReward(adInfo, wmRewardInfo);
                        }
                    }
                });
            } else {
                playListener.onVideoAdReward(adInfo, wmRewardInfo);
            }
        }

    }

    /**
     * A new executor is made when the reference is null, has been collected, or points to a
     * shut-down pool; any exception becomes a load failure for the strategy.
     */
    private void runOnExecutor(final int action, AdStrategy newStrategy) {
        try {
            if (threadPoolRef == null || threadPoolRef.get() == null || threadPoolRef.get().isShutdown()) {
                threadPoolRef = new WeakReference<>(createExecutor("tobid_video"));
            } else {
                if (threadPoolRef.get().isShutdown()) {
                    threadPoolRef = new WeakReference<>(createExecutor("tobid_video"));
                }
            }

            submitLoadTask(threadPoolRef.get(), action, newStrategy, adRequest);
        } catch (Exception e) {
            WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, newStrategy, adapterError);
        }
    }

    /**
     * Resets a tracking entity to this controller's load id with empty options.
     */
    private void initPointEntity(Object o) {
        if (o instanceof PointEntityWind) {
            PointEntityWind entity = (PointEntityWind) o;
            entity.setLoad_id(VideoAdController.this.loadId);
            entity.setOptions(new HashMap<String, String>());
        }
    }

    private void initPointEntityOptions(Object o) {
        if (o instanceof PointEntityWind) {
            PointEntityWind entity = (PointEntityWind) o;
            entity.setLoad_id(VideoAdController.this.loadId);
            entity.setOptions(new HashMap<String, String>());
        }
    }

    /**
     * Error events carry this controller's load id and execution scene; a null strategy is passed
     * as is.
     */
    private void reportErrorEventInstance(final AdStrategy newStrategy, final String callbackName, int errorCode, String externalMsg, String errorMsg) {
        PointReporter.report("error", callbackName, adRequest, newStrategy, strategyConfig, errorCode, externalMsg, errorMsg, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) o;
                    entity.setLoad_id(VideoAdController.this.loadId);
                    entity.setExecution_scene(isBackgroundLoad ? "0" : "1");
                }
            }
        });
    }

    /**
     * Holds the controller weakly, so a finished request does not keep it alive; when the
     * controller has been collected, the callback does nothing.
     */
    public static class RewardRequestCallback implements RequestSender.RequestCallback {
        private WeakReference<VideoAdController> controller;
        private AdStrategy newStrategy;

        public RewardRequestCallback(VideoAdController controller, AdStrategy newStrategy) {
            this.controller = new WeakReference<>(controller);
            this.newStrategy = newStrategy;
        }

        @Override
        public void onRequestFinish(RequestInfo requestInfo, boolean isFail) {
            final VideoAdController videoAdController = this.controller.get();
            if (videoAdController == null) {
                return;
            }
            PointReporter.report("server_reward_callback", videoAdController.adRequest, newStrategy, videoAdController.strategyConfig, videoAdController::initPointEntity);
        }
    }

    /**
     * Holds the controller weakly and reports whether the show check request failed or succeeded,
     * as failure or success.
     */
    public static class ShowRequestCallback implements RequestSender.RequestCallback {
        private WeakReference<VideoAdController> controller;
        private AdStrategy newStrategy;
        private RewardReport report;
        private WMAdBaseAdapter adapter;

        public ShowRequestCallback(VideoAdController controller, AdStrategy newStrategy, RewardReport reportEntity, WMAdBaseAdapter adapter) {
            this.controller = new WeakReference<>(controller);
            this.newStrategy = newStrategy;
            report = reportEntity;
            this.adapter = adapter;
        }

        @Override
        public void onRequestFinish(RequestInfo requestInfo, boolean isFail) {
            final VideoAdController videoAdController = this.controller.get();
            if (videoAdController == null) {
                return;
            }
            final String result = isFail ? "failure" : "success";
            PointReporter.report("server_show_callback", videoAdController.adRequest, newStrategy, videoAdController.strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind entity = (PointEntityWind) o;
                        // Uses the strategy's load id when a report exists and the controller's
                        // current load id otherwise.
                        entity.setLoad_id(report != null ? newStrategy.getLoadId() : videoAdController.loadId);
                        entity.getOptions().put("result", result);
                        videoAdController.fillPlatformRequestId(adapter, entity);
                    }
                }
            });

        }

    }

    /**
     * 获取竞价参数
     *
     * @param newStrategy 策略
     * @return 竞价参数, 失败时为null
     */
    public Map<String, String> getWinBidInfo(final AdStrategy newStrategy) {
        // Starts the adapter only to get bidding parameters and reports a bidding start; a null
        // result counts as a bidding failure except for channel id 13, and any throwable returns
        // null.
        try {
            String adapterName = AdapterNameResolver.resolve(newStrategy);
            WMLogUtil.i("---adapterLoadBidToken- " + newStrategy.getNetworkName() + " " + adapterName);
            if (TextUtils.isEmpty(adapterName)) {
                return null;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(adRequest, newStrategy, adapterName, this);
            if (adapter != null) {
                this.adRequest.setLoadId(this.loadId);
                newStrategy.setLoadId(this.loadId);
                newStrategy.setStarted(true);
                WMAdSourceStatusListener listener = getSourceStatusListener();
                AdInfo adInfo = new AdInfo(newStrategy);
                adInfo.fillData(adRequest);
                if (listener != null) {
                    listener.onAdSourceBiddingStart(adInfo);
                }
                Map<String, String> loadBidding = adapter.loadBidding(getTopActivity(newStrategy.getChannelId()), adRequest, newStrategy);
                if (loadBidding == null && listener != null && newStrategy.getChannelId() != 13) {
                    listener.onAdSourceBiddingFailed(adInfo, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "adapterLoadBidToken is null"));
                }
                return loadBidding;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
