/*
 * Runs the load cycle for one native ad placement. loadAd filters the request, and startLoad
 * either builds a fresh strategy loader or reuses the last one. The loader then calls back to
 * start channel adapters, whose success and failure callbacks come back into this controller.
 * Successful ad lists are cached by strategy key, and the first success while loading moves
 * adStatus to ready and notifies either the app listener on the main thread or the auto-load
 * listener. A Handler on the SDK looper carries the overall timeout and per-strategy timeouts.
 * isBackgroundLoad separates the pre-stage bid and preload callbacks from the main waterfall path.
 */
package com.velrilio.sdk.adcontroller;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.logger.SigmobLog;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWMError;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.FrequencyController;
import com.velrilio.sdk.strategy.LoadConfig;
import com.velrilio.sdk.strategy.PreloadStrategyLoader;
import com.velrilio.sdk.strategy.StrategyLoader;
import com.velrilio.sdk.utils.AdapterNameResolver;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.PointReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class NativeAdController extends BaseAdController implements WMAdNativeConnector {

    /**
     * Receives load success, load failure and first-play callbacks. destroy sets it to null, and
     * posted runnables check it again when they run, so callbacks queued before destroy are
     * dropped.
     */
    private NativeAdListener listener;
    /**
     * Static, so every controller shares one executor. runOnExecutor builds a new one whenever the
     * reference was cleared or the executor was shut down.
     */
    private static WeakReference<ExecutorService> executorRef;
    private final String placementId;

    /**
     * Maps a strategy key to the ad list its adapter delivered. adapterDidLoadNativeAdSuccessAd
     * fills it, and startLoad and notifyBidResultFail clear it. getNativeAds and getAdInfoList
     * read it.
     */
    private Map<String, List<WMNativeAdData>> adCache;

    private Handler handler;

    private StrategyLoader.BidPriceListener biddingCallback;
    private PreloadStrategyLoader.ReadyCallback readyCallback;

    /**
     * Offer ids already counted by the frequency controller, so replaying the same offer id
     * records only once. destroy clears it.
     */
    private List<String> playedAdIds = new ArrayList<>();

    /**
     * Per-strategy timeout in milliseconds, used by notifyWinResult when a strategy's own load
     * timeout is 0.
     */
    private long timeoutMillis = 15 * 1000;//默认自己兜底

    /**
     * Replaced with a random UUID on every fresh load in initStrategyManager and stamped on the
     * request, the strategies and the reported points. It stays empty until the first fresh load.
     */
    private String loadId = "";

    /**
     * loadAd and the failure callback set it to 0, onLoadSuccess sets it to 1, and
     * adapterDidStartPlayingAd sets it to 2.
     */
    private int loadStatus = 0;//0 ready失败 1 ready成功 2 播放成功

    /**
     * The list handed to the caller. getNativeAds builds it lazily from the cache, and startLoad
     * empties it so a new load never returns the previous ads.
     */
    private List<WMNativeAdData> nativeAdList;

    /**
     * Limits to 10 the fallbacks to another strategy's loaded ads inside adapterDidFailToLoadAd.
     * loadAd resets it for each load.
     */
    private int retryCount = 0;

    /**
     * The strategy whose success was last reported. getNativeAds takes its expiry time when it
     * refreshes a list that is already built.
     */
    private AdStrategy currentStrategy2;

    /**
     * Only prepares the containers and the timeout handler; loading starts with loadAd. Any
     * exception while creating the handler is swallowed.
     */
    public NativeAdController(WindMillAdRequest request, final NativeAdController.NativeAdListener listener) {

        this.listener = listener;

        this.strategies = new ArrayList<>();
        adCache = new HashMap<>();
        nativeAdList = new ArrayList<>();

        adapterErrors = new HashMap<>();

        adRequest = request;
        placementId = request.getPlacementId();

        try {
            // 初始化超时handler
            handler = new Handler(WindMillAd.sharedAds().getTobidHandlerLooper()) {

                @Override
                public void handleMessage(Message msg) {

                    int what = msg.what;
                    // Messages 1000 and 1001 both mean the overall load timer fired, whichever
                    // timeout stage armed it.
                    if (what == 1000 || what == 1001) {

                        // 加载总超时
                        WMLogUtil.e("----loadAd---动态总超时---超时阶段：" + timeoutStage + "  thread:：" + Thread.currentThread() + " loadId：" + loadId);

                        // Read before resetTimeout so that the stage passed to handleLoadError is
                        // the one in force when this message fired.
                        String errorStage = timeoutStage;

                        resetTimeout(handler);

                        // A timeout that arrives after a success has already moved adStatus to
                        // ready, or after any other state change, does nothing.
                        if (adStatus == AdStatus.AdStatusLoading) {
                            WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                            dispatchStrategyResult(strategyConfig);
                            // 检查ready状态的agent
                            AdStrategy reusableStrategy = selectReusableStrategy();
                            if (reusableStrategy != null) {

                                reusableStrategy.setTimeoutState(1);
                                // For bidding type 1 with load mode 1, initAndLoadAdapter returns
                                // true only when an already loaded adapter's ads were replayed
                                // synchronously. Only then does the handler stop here; otherwise
                                // it falls through to the timeout failure. Load mode 0 replays a
                                // loaded adapter's ads directly.
                                if (reusableStrategy.getBiddingType() == 1) {

                                    if (reusableStrategy.getLoadMode() == 1) {
                                        if (initAndLoadAdapter(reusableStrategy)) {
                                            return;
                                        }
                                    } else if (reusableStrategy.getLoadMode() == 0) {
                                        if (reusableStrategy.isLoadSuccess()) {
                                            // 预算的广告已经load成功的直接返回
                                            WMAdBaseAdapter baseAdapter = getAdapter(reusableStrategy);
                                            if (baseAdapter != null) {
                                                adapterDidLoadNativeAdSuccessAd(baseAdapter, reusableStrategy, baseAdapter.getNativeAdDataList());
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    // 复用预算价格的直接返回
                                    if (reusableStrategy.isPreload()) {
                                        if (reusableStrategy.isLoadSuccess()) {
                                            // 预算的广告已经load成功的直接返回
                                            WMAdBaseAdapter baseAdapter = getAdapter(reusableStrategy);
                                            if (baseAdapter != null) {
                                                // The waiting-ready flag is cleared first because
                                                // adapterDidLoadNativeAdSuccessAd returns early for
                                                // a strategy still waiting on ready, which would
                                                // swallow this replay.
                                                reusableStrategy.setWaitingReady(false);
                                                adapterDidLoadNativeAdSuccessAd(baseAdapter, reusableStrategy, baseAdapter.getNativeAdDataList());
                                                return;
                                            }
                                        }
                                    } else {

                                        WMAdBaseAdapter baseAdapter = getAdapter(reusableStrategy);
                                        if (baseAdapter != null && baseAdapter.isLoadSuccess()) {
                                            // A non-preload strategy goes straight to
                                            // onLoadSuccess, which skips the stage and cache
                                            // checks of adapterDidLoadNativeAdSuccessAd.
                                            onLoadSuccess(baseAdapter, reusableStrategy, baseAdapter.getNativeAdDataList());
                                            return;
                                        }
                                    }
                                }
                            }
                            // No salvage was possible. The handler drops cached state, finishes
                            // the loader, reports header-bidding losses for this loadId and fails
                            // with the load timeout error.
                            notifyBidResultFail();
                            if (strategyConfig != null) {
                                strategyConfig.finishLoad();
                            }

                            reportHbTimeoutLoss(adRequest, strategies, loadId);

                            handleLoadError(WindMillError.ERROR_LOAD_AD_TIME_OUT, null, errorStage);
                        }
                    } else if (what == 2000) {
                        // 单个渠道加载超时
                        try {
                            // The message object is the strategy itself, so removeMessages(2000,
                            // strategy) elsewhere cancels exactly this strategy's timer. The
                            // timeout becomes an ordinary adapter failure with the channel-timeout
                            // code, which the failure path leaves out of source-status failure
                            // reports.
                            Object obj = msg.obj;
                            if (obj instanceof AdStrategy) {
                                AdStrategy strategy = (AdStrategy) obj;
                                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                adapterDidFailToLoadAd(null, strategy, adapterError);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (what == 1003) {
                        // Messages 1003 and 1004 arm the first and second timeout stages and pass
                        // the message's arg1 along.
                        setFirstTimeout(handler, msg.arg1);
                    } else if (what == 1004) {
                        setSecondTimeout(handler, msg.arg1);
                    }
                }
            };
        } catch (Exception e) {
        }
    }

    /**
     * actionType uses the same codes as onStrategyStart: 1 for a preload price load, 2 for a bid
     * price load, 3 for init and load. If submission throws, the strategy fails with
     * ERROR_AD_REQUEST through adapterDidFailToLoadAd.
     */
    private void runOnExecutor(final int actionType, final AdStrategy strategy) {
        try {
            if (executorRef == null || executorRef.get() == null || executorRef.get().isShutdown()) {
                executorRef = new WeakReference<>(createExecutor("tobid_native"));
            }

            submitLoadTask(executorRef.get(), actionType, strategy, adRequest);
        } catch (Exception e) {
            WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, strategy, adapterError);
        }
    }

    /**
     * Reuses the previous strategies through the loader. With no loader, it commits an error point
     * with ad type 5 and fails the load instead.
     */
    public void resetLoadState() {

        if (strategyConfig != null) {
            strategyConfig.reuseLastStrategy();
        } else {
            WindMillError error = WindMillError.ERROR_AD_REQUEST;
            PointEntityWMError wmError = PointEntityWMError.WindError("error", "load", error.getErrorCode(), "useLastStrategy and mStrategyManager is null");
            wmError.setAdtype(String.valueOf(5));
            wmError.commit();
            error.setMessage("useLastStrategy and mStrategyManager is null");
            notifyLoadFailed(error);
        }
    }

    /**
     * Resets adStatus to none, drops every cached ad list and clears each strategy's load state.
     * The overall timeout, the all-strategies-failed case and the loader failure callback use it
     * before reporting failure.
     */
    public void notifyBidResultFail() {
        adStatus = AdStatus.AdStatusNone;
        adCache.clear();
        for (AdStrategy strategy : strategies) {
            strategy.clearLoadState();
        }
    }

    /**
     * Replays the outcome of a strategy that loaded ahead of time. A success with an adapter
     * replays that adapter's ads, and a success without one becomes a failure. A failure replays
     * the stored preload error, or a generic one if none was kept. While still loading it does
     * nothing, and the adapter's own callback finishes the job later.
     */
    private void checkLoadState(AdStrategy strategy) {
        if (strategy.isLoadSuccess()) {
            // 预算的广告已经load成功的直接返回
            WMAdBaseAdapter baseAdapter = getAdapter(strategy);
            if (baseAdapter != null) {
                adapterDidLoadNativeAdSuccessAd(baseAdapter, strategy, baseAdapter.getNativeAdDataList());
                return;
            }

            adapterDidFailToLoadAd(getAdapter(strategy), strategy, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "sts is not find adapter"));
        } else if (strategy.isLoadFailed()) {
            WMAdapterError adapterError = strategy.getPreloadAdapterError();
            if (adapterError == null) {
                adapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }

            adapterDidFailToLoadAd(getAdapter(strategy), strategy, adapterError);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }

    /**
     * Resets the per-load flags before filtering. Only WindFilterKeepGoing goes on, always with
     * fresh strategies; every other filter result fails the load with its matching error.
     */
    public void loadAd(WindMillAdRequest request, boolean isBidding) {
        retryCount = 0;

        isHbFinished = false;

        this.isBidding = isBidding;

        loadStatus = 0;

        FilterResult filterResult = checkLoadFilter(isBidding, request);

        WMLogUtil.i("-------loadAd:--status " + loadStatus);

        isLoadFinished = false;

        adRequest.isLoadToOut = false;

        switch (filterResult) {

            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(request, false, isBidding);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                // An empty app id means the SDK was never initialized; otherwise initialization
                // itself failed.
                if (TextUtils.isEmpty(WindMillAd.mAppId)) {
                    notifyLoadFailed(WindMillError.ERROR_NOT_INIT);
                } else {
                    notifyLoadFailed(WindMillError.ERROR_INIT_EXCEPTION);
                }
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyLoadFailed(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterAdCount:
                WMLogUtil.e("WindFilterAdCount");
                notifyLoadFailed(WindMillError.ERROR_AD_COUNT_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyLoadFailed(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyLoadFailed(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                notifyLoadFailed(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
        }
    }

    /**
     * If the list is already built, each item gets the current strategy's expiry, and a ready time
     * is stamped only on items whose read time is 0. Otherwise the list is built from the cache.
     * Returns null when nothing is cached or an exception occurs.
     */
    public List<WMNativeAdData> getNativeAds() {
        try {
            if (nativeAdList != null && !nativeAdList.isEmpty()) {
                for (int i = 0; i < nativeAdList.size(); i++) {
                    WMNativeAdData wmNativeAdData = nativeAdList.get(i);
                    if (wmNativeAdData != null) {
                        wmNativeAdData.setExpired_time(currentStrategy2.getExpiredTime());

                        long readTime = wmNativeAdData.getReadTime();
                        if (readTime == 0) {
                            wmNativeAdData.setReadyTime(System.currentTimeMillis());
                        }
                    }
                }
                return nativeAdList;
            }

            if (strategies != null && !strategies.isEmpty()) {
                nativeAdList = new ArrayList<>();
                for (int k = 0; k < strategies.size(); k++) {
                    AdStrategy adStrategy = strategies.get(k);
                    // Only the first strategy in strategies order that has a cached list
                    // contributes. For example, with strategies [A, B] and only B cached, the list
                    // holds B's ads with B's expiry, and every item gets the current time as its
                    // ready time.
                    if (adStrategy != null && adCache != null && adCache.containsKey(adStrategy.getStrategyKey())) {
                        List<WMNativeAdData> adDataList = adCache.get(adStrategy.getStrategyKey());
                        if (adDataList != null) {
                            for (int i = 0; i < adDataList.size(); i++) {
                                WMNativeAdData wmNativeAdData = adDataList.get(i);

                                wmNativeAdData.setExpired_time(adStrategy.getExpiredTime());

                                wmNativeAdData.setReadyTime(System.currentTimeMillis());
                                nativeAdList.add(wmNativeAdData);
                            }

                            return nativeAdList;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds one AdInfo for each cached key that matches a strategy key, in the map's iteration
     * order. Returns null when nothing is cached.
     */
    @Override
    public List<AdInfo> getAdInfoList() {
        try {
            if (adCache != null && adCache.size() > 0) {
                ArrayList<AdInfo> adInfoList = new ArrayList<>();
                for (Map.Entry<String, List<WMNativeAdData>> entry : adCache.entrySet()) {
                    String key = entry.getKey();
                    if (strategies != null && strategies.size() > 0) {
                        for (int i = 0; i < strategies.size(); i++) {
                            AdStrategy adStrategy = strategies.get(i);
                            if (!TextUtils.isEmpty(adStrategy.getStrategyKey()) && adStrategy.getStrategyKey().equals(key)) {
                                AdInfo adInfo = new AdInfo(adStrategy);
                                adInfo.fillData(adRequest);
                                adInfoList.add(adInfo);
                            }
                        }
                    }
                }
                return adInfoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Load success and failure reach this listener on the main thread only for non-auto loads.
     * onNativeAdFirstPlay is called on whatever thread reports playback.
     */
    public interface NativeAdListener {
        void onVideoAdLoadSuccess(List<WMNativeAdData> dataList, String placementId);

        void onVideoAdLoadFail(WindMillError error, String placementId);

        void onNativeAdFirstPlay();
    }

    /**
     * Marks the controller as loading and clears the errors and caches of any earlier load. With
     * isLoadToOut false it discards the strategies and starts a fresh loader run; with true it
     * reuses the last strategy set.
     */
    public void startLoad(WindMillAdRequest request, boolean isLoadToOut, boolean isAuto) {
        adStatus = AdStatus.AdStatusLoading;

        ClientMetadata.setUserId(request.getUserId());

        adapterErrors.clear();
        adCache.clear();
        nativeAdList.clear();

        this.isBidding = isAuto;

        if (adRequest != null) {
            adRequest.setRefreshRequest(isAuto);
        }

        if (!isLoadToOut) {
            WMLogUtil.i(WMLogUtil.TAG, "load ad not use lastStrategy loadId " + loadId);
            strategies.clear();
            initStrategyManager();
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "load ad use lastStrategy loadId " + loadId);
            // 复用上次的策略
            resetLoadState();
        }
    }

    /**
     * Routes an adapter error from the loader into the normal failure path, using the adapter
     * registered for the strategy.
     */
    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    /**
     * Creates the channel adapter, stamps loadId, signals bidding start and asks the adapter for
     * its bid info. A null answer is reported to the source-status listener as a bidding failure.
     * Returns null when no adapter name resolves, no adapter is created or anything throws.
     */
    public Map<String, String> getWinBidInfo(AdStrategy strategy) {

        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String name = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(name)) {
                return null;
            }

            WMAdBaseAdapter baseAdapter = initializeChannelAdapter(adRequest, strategy, name, this);
            if (baseAdapter != null) {

                adRequest.setLoadId(loadId);
                strategy.setRequested(true);
                strategy.setLoadId(loadId);

                WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();

                AdInfo adInfo = new AdInfo(strategy);
                adInfo.fillData(adRequest);
                if (sourceStatusListener != null) {
                    sourceStatusListener.onAdSourceBiddingStart(adInfo);
                }

                Map<String, String> winBidInfo = baseAdapter.loadBidding(getTopActivity(strategy.getChannelId()), adRequest, strategy);
                if (winBidInfo == null) {
                    if (sourceStatusListener != null) {
                        WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "adapterLoadBidToken is null");
                        sourceStatusListener.onAdSourceBiddingFailed(adInfo, adapterError);
                    }
                }
                return winBidInfo;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * Case 1 loads a preload price, case 2 a bid price and case 3 runs init and load. Any other
     * value is ignored.
     */
    @Override
    public void onStrategyStart(int aCase, AdStrategy strategy) {
        if (aCase == 1) {
            loadBiddingPrice(strategy, false);
        } else if (aCase == 2) {
            loadBiddingPrice(strategy, true);
        } else if (aCase == 3) {
            initAndLoadAdapter(strategy);
        }
    }

    /**
     * Pre-stage failures never enter the waterfall failure path. Bid loads go to the bid listener,
     * and preload loads go to the ready callback with the "ready" category.
     */
    private void notifyLoadFailure(boolean isAutoLoad, AdStrategy strategy, WMAdapterError adapterError) {
        if (isAutoLoad) {
            if (biddingCallback != null) {
                biddingCallback.onBidError(strategy, adapterError);
            }
        } else {
            if (readyCallback != null) {
                readyCallback.onLoadFailed(strategy, adapterError, "ready");
            }
        }
    }

    /**
     * Loads a strategy during the bid or preload stage; the final true argument to loadInnerAd
     * marks that stage. SDK-backed channels load on the main thread, and other channels load on
     * the calling thread. Every failure is routed through notifyLoadFailure, not
     * adapterDidFailToLoadAd.
     */
    public void loadBiddingPrice(final AdStrategy strategy, final boolean isAutoLoad) {


        try {
            WMLogUtil.i("------adapterLoadBiddingPrice--c2c-" + strategy.getName() + ":" + isAutoLoad);

            String name = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(name)) {
                notifyLoadFailure(isAutoLoad, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }

            WMAdBaseAdapter baseAdapter = initializeChannelAdapter(adRequest, strategy, name, this);
            if (baseAdapter != null) {
                reportLoadEvent(strategy);

                adRequest.setLoadId(loadId);
                strategy.setRequested(true);
                strategy.setLoadId(loadId);
                // Recording the key here lets notifyWinResult skip repeating the bidding and load
                // start events for this strategy.
                loadedIds.add(strategy.getStrategyKey());

                WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();

                if (sourceStatusListener != null) {
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(adRequest);

                    if (isAutoLoad) {
                        sourceStatusListener.onAdSourceBiddingStart(adInfo);
                    }
                    sourceStatusListener.onAdSourceLoadStart(adInfo);
                }

                AdapterPool.getInstance().add(baseAdapter);

                if (isSdkChannel(strategy)) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            baseAdapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, adRequest, strategy, true);
                        }
                    });
                } else {
                    baseAdapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, adRequest, strategy, true);
                }
            } else {
                notifyLoadFailure(isAutoLoad, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable throwable) {
            notifyLoadFailure(isAutoLoad, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), throwable.getMessage()));
        }
    }

    /**
     * Re-arms this strategy's timeout, removing the old one first so only one is pending. For
     * example, a load timeout of 0 gives 15000 ms, and 3000 gives 3000 ms. It then emits the start
     * events and loads on the main thread with the final argument false, followed by
     * notifyStrategyBidResult.
     */
    private void notifyWinResult(AdStrategy strategy, WMAdBaseAdapter baseAdapter) {
        // 渠道加载超时消息
        handler.removeMessages(2000, strategy);
        Message msg = Message.obtain(handler, 2000, strategy);
        if (strategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(msg, strategy.getLoadTimeout());
        } else {
            handler.sendMessageDelayed(msg, timeoutMillis);
        }

        WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();

        strategy.setRequested(true);

        if (sourceStatusListener != null) {
            AdInfo adInfo = new AdInfo(strategy);
            adInfo.fillData(adRequest);

            // Bid-type strategies already counted by loadBiddingPrice had their start events
            // reported then. Non-bid strategies always report load start here.
            if (strategy.isBidType()) {
                if (!loadedIds.contains(strategy.getStrategyKey())) {
                    sourceStatusListener.onAdSourceBiddingStart(adInfo);
                    sourceStatusListener.onAdSourceLoadStart(adInfo);
                }
            } else {
                sourceStatusListener.onAdSourceLoadStart(adInfo);
            }
        }

        AdapterPool.getInstance().add(baseAdapter);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                baseAdapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, adRequest, strategy, false);
                notifyStrategyBidResult(strategy, baseAdapter);
            }
        });
    }

    /**
     * Returns true only when a bid-type strategy's adapter had already loaded and its ads were
     * replayed synchronously. A normal asynchronous start, and every failure, return false. The
     * timeout handler relies on this to know whether success has already been delivered. Failures
     * before the load starts, such as no adapter name, no adapter or a failed version check, are
     * sent to adapterDidFailToLoadAd.
     */
    public boolean initAndLoadAdapter(AdStrategy strategy) {

        try {
            WMLogUtil.i("-----adapterInitAndLoad--getName: " + strategy.getName());

            String name = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(name)) {

                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, adapterError);
                return false;
            }

            WMAdBaseAdapter baseAdapter = initializeChannelAdapter(adRequest, strategy, name, this);
            if (baseAdapter == null) {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, adapterError);
                return false;
            }

            WMAdapterError adapterError = checkAdapterVersion(baseAdapter, strategy);
            if (adapterError != null) {
                adapterDidFailToLoadAd(baseAdapter, strategy, adapterError);
                return false;
            }

            adRequest.setLoadId(loadId);
            strategy.setLoadId(loadId);

            reportLoadEvent(strategy);

            reportHbWin(adRequest, strategy, loadId);

            if (strategy.isBidType()) {
                if (baseAdapter.isLoadSuccess()) {
                    WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getChannelPlacementId());
                    baseAdapter.updateAdStrategy(strategy);
                    adapterDidLoadNativeAdSuccessAd(baseAdapter, strategy, baseAdapter.getNativeAdDataList());
                    return true;
                } else {
                    // When prepareHbStrategy returns true, no load is started here.
                    if (!prepareHbStrategy(strategy)) {
                        notifyWinResult(strategy, baseAdapter);
                    }
                }
            } else {
                notifyWinResult(strategy, baseAdapter);
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * execution_scene is "0" when isBackgroundLoad is true and "1" otherwise. The load id comes
     * from the strategy when one is given, and from the controller otherwise.
     */
    private void reportShowError(final AdStrategy strategy, final String category, int code, String externalErrorCode, String msg) {

        WMLogUtil.i("-------show " + category);

        PointReporter.reportError("error", category, adRequest, strategy, strategyConfig, code, externalErrorCode, msg, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind wind = (PointEntityWind) object;

                    wind.setExecution_scene(isBackgroundLoad ? "0" : "1");
                    if (strategy != null) {
                        wind.setLoad_id(strategy.getLoadId());
                    } else {
                        wind.setLoad_id(loadId);
                    }
                }
            }
        });
    }

    /**
     * An empty or null list is turned into a failure. Low-price loss reporting and finishLoad run
     * even when success was already reported. Only the first success while adStatus is loading
     * resets the overall timeout, records currentStrategy2 and notifies a listener.
     */
    public void onLoadSuccess(WMAdBaseAdapter adapter, final AdStrategy strategy, final List list) {

        try {
            if (list == null || list.size() == 0) {
                adapterDidFailToLoadAd(adapter, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), "adapterDidLoadNativeAdSuccessAd but nativeADDataList size is null"));
                return;
            }

            reportLowPriceLoss(adRequest, strategies, strategy, loadId);

            loadStatus = 1;

            if (strategyConfig != null) {
                strategyConfig.finishLoad();
            }

            if (adStatus == AdStatus.AdStatusReady) {
                WMLogUtil.d("has send notify nativeAd load success, don't do again");
                return;
            }

            if (adStatus != AdStatus.AdStatusLoading) {
                WMLogUtil.d("not do nativeAd load ad");
                return;
            }

            adStatus = AdStatus.AdStatusReady;

            resetTimeout(handler);

            notifyAdapterReady(adapter, strategy, strategy.getLoadId(), adRequest);

            currentStrategy2 = strategy;

            SigmobLog.i("----onLoadSuccess--mIsAutoLoad: " + isBidding + " autoListener:" + (autoLoadListener != null) + " " + placementId + " " + currentStrategy2.getName());

            // Manual loads notify the app listener on the main thread with the ad list. Auto loads
            // notify only the auto-load listener, with the placement id.
            if (!isBidding) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVideoAdLoadSuccess(list, placementId);
                        }
                    }
                });
            } else {
                if (autoLoadListener != null) {
                    autoLoadListener.onAutoAdLoadSuccess(placementId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * isLoadFinished lets at most one failure through per load. For non-auto loads the failure is
     * posted to the main thread; for auto loads it goes to the auto-load listener on the current
     * thread.
     */
    private void notifyLoadFailed(final WindMillError error) {
        try {
            if (isLoadFinished) {
                return;
            }

            isLoadFinished = true;

            if (handler != null && !isBidding) {
                // Busy-loading and load-interval errors reopen the flag and leave the timer alone,
                // so the load already running can still report its own result. For example,
                // ERROR_AD_LOAD_FAIL_LOADING keeps isLoadFinished false, while ERROR_AD_NO_FILL
                // resets the timeout.
                if (error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode() || error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode()) {
                    isLoadFinished = false;
                } else {
                    resetTimeout(handler);
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            loadStatus = 0;
                            listener.onVideoAdLoadFail(error, placementId);
                        }
                    }
                });
            } else {
                if (isBidding) {
                    if (autoLoadListener != null) {
                        autoLoadListener.onAutoAdLoadFail(error, placementId);
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports the error point, adding the loader's sequence id when a loader exists, and then
     * notifies the failure.
     */
    private void handleLoadError(WindMillError error, AdStrategy strategy, String act) {
        try {
            String loadSeqId = null;
            if (strategyConfig != null) {
                loadSeqId = strategyConfig.getLoadSeqId();
            }

            reportCallbackError(strategy, loadSeqId, loadId, adRequest, error, act);
            notifyLoadFailed(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 销毁controller
     */
    public void destroy(boolean isTaskCompleted) {
        // Pending timeout messages are removed first so that none fires against torn-down state.
        // Each strategy's adapter is taken out of the shared pool before it is destroyed, and the
        // listener is cleared so already posted callbacks become no-ops.
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (strategies != null) {
                for (AdStrategy strategy : strategies) {

                    WMAdBaseAdapter baseAdapter = getAdapter(strategy);
                    if (baseAdapter != null) {
                        WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter " + baseAdapter.getClass().getSimpleName());
                        AdapterPool.getInstance().remove(baseAdapter);
                        baseAdapter.destroy();
                    }
                }
            }

            if (strategyConfig != null) {
                strategyConfig.destroy();
            }

            playedAdIds.clear();

            this.listener = null;
            isLoadFinished = false;

            reportDestroy(isTaskCompleted, loadId, adRequest, null);

            destroyAdapters();
        } catch (Exception e) {
        }
    }

    /**
     * Reports a click point with load id, offer id and currency coefficient. The exchange rate is
     * added only when it is known, and the active id is put into the existing options.
     */
    @Override
    public void adapterDidAdClick(WMAdBaseAdapter adapter, AdStrategy strategy, String offerId) {
        PointReporter.report("click", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind wind = (PointEntityWind) object;
                    wind.setLoad_id(strategy.getLoadId());
                    wind.setOffer_id(offerId);
                    wind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));

                    Float currencyExRate = strategy.getExchangeRate();
                    if (currencyExRate != null) {
                        wind.setExchange_rate(String.valueOf(currencyExRate));
                    }

                    Map<String, String> options = wind.getOptions();
                    options.put("active_id", ActiveIdManager.getInstance().getActiveId());
                    fillPlatformRequestId(adapter, wind);
                }
            }
        });
    }

    /**
     * Once isBackgroundLoad is true, after the loader reports strategies ready or failed, failures
     * go through the waterfall path. Before that they come from bid or preload loads and are only
     * forwarded to the stage callbacks.
     */
    @Override
    public void adapterDidFailToLoadAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + strategy.getName() + "], error = [" + error + "]");
        if (isBackgroundLoad) {
            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();

            if (sourceStatusListener != null) {
                // The source-status failure is reported at most once per strategy and never for a
                // channel timeout.
                if (strategy.isSourceStatusEnabled() && !strategy.isStatusReported() && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {

                    strategy.setStatusReported(true);

                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(adRequest);
                    sourceStatusListener.onAdSourceLoadFailed(adInfo, error);
                }
            }

            // The ready error point is sent only while the strategy is not yet marked failed.
            if (!strategy.isLoadFailed()) {
                reportShowError(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            }

            // Callbacks from strategies outside the current list belong to an earlier stage and
            // are ignored.
            if (strategies != null) {
                if (!strategies.contains(strategy)) {
                    WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                    return;
                }
            }

            handler.removeMessages(2000, strategy);
            // Errors are keyed by name and channel placement id, so repeated failures of the same
            // strategy count once toward the total below.
            adapterErrors.put(strategy.getName() + "-" + strategy.getChannelPlacementId(), error);
            strategy.setLoadError(true, error);

            // A reused bid or a preload strategy that someone is still waiting on only clears its
            // waiting flag. That waiter consumes the result instead of this path continuing.
            if (strategy.isReusedBid()) {
                if (strategy.isWaitingBid()) {
                    strategy.setWaitingBid(false);
                    return;
                }
            } else {
                if (strategy.isPreload()) {
                    if (readyCallback != null) {
                        readyCallback.onLoadFinished(strategy);
                    }
                    if (strategy.isWaitingReady()) {
                        strategy.setWaitingReady(false);
                        return;
                    }
                }
            }

            // Falls back to another strategy whose adapter already holds ads, at most 10 times per
            // load through retryCount.
            AdStrategy strategy1 = getWhenFailReadyStrategy(strategyConfig, strategy);
            if (strategy1 != null) {
                WMAdBaseAdapter baseAdapter = getAdapter(strategy1);

                if (baseAdapter != null && baseAdapter.getNativeAdDataList() != null && baseAdapter.getNativeAdDataList().size() > 0 && retryCount < 10) {
                    adapterDidLoadNativeAdSuccessAd(baseAdapter, strategy1, baseAdapter.getNativeAdDataList());
                    retryCount++;
                    return;
                }
            }

            if (strategyConfig != null) {
                strategyConfig.notifyAdapterFailed(strategy);
            }

            // The load fails with no fill only when every strategy has a recorded error and the
            // load is still running. For example, with 3 strategies and error keys A-1, B-2 and
            // C-3, the size 3 matches and the load fails.
            if (adapterErrors.keySet().size() == strategies.size() && adStatus == AdStatus.AdStatusLoading) {
                notifyBidResultFail();
                // Removing message 2000 without an object cancels every strategy's pending timeout
                // at once.
                handler.removeMessages(2000);
                resetTimeout(handler);
                WindMillError errorF = WindMillError.ERROR_AD_NO_FILL.copy();
                handleLoadError(errorF, strategy, null);
            }
        } else {
            // Pre-stage failures go to the bid listener for bid-type strategies, or to the ready
            // callback for preload strategies. The source-status failure is reported once either
            // way.
            if (strategy.isBidType()) {
                if (biddingCallback != null) {
                    biddingCallback.onBidError(strategy, error);
                }
            } else if (strategy.isPreload()) {
                if (readyCallback != null) {
                    readyCallback.onLoadFailed(strategy, error, "ready");
                }
            }

            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();

            if (sourceStatusListener != null) {
                if (strategy.isSourceStatusEnabled() && !strategy.isStatusReported() && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {

                    strategy.setStatusReported(true);

                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(adRequest);
                    sourceStatusListener.onAdSourceLoadFailed(adInfo, error);
                }
            }
        }
    }

    /**
     * Only reports the play error as a point; the app listener is not told.
     */
    @Override
    public void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {
        try {
            WMLogUtil.d(WMLogUtil.TAG, "adapterDidFailToPlayingAd() called with: strategy = [" + strategy.getName() + "] " + error.toString());

            WindMillError errorPlay = WindMillError.ERROR_AD_PLAY;
            HashMap map = new HashMap();
            map.put(strategy.getName(), error);

            errorPlay.setMessage(JSONSerializer.Serialize(map));

            reportShowError(strategy, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same price string is stored as both price and bid price before it is forwarded to the
     * bid listener.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, final AdStrategy strategy, String price) {

        if (strategy == null) {
            return;
        }

        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + price + "]");

        strategy.setPrice(price);
        strategy.setBidPrice(price);

        if (biddingCallback != null) {
            biddingCallback.onBidPrice(strategy, price);
        }
    }

    /**
     * Reports readiness only: a source-status success once per strategy, a ready point carrying
     * the ad count, and event 0 to the event reporter. adStatus is not changed here.
     */
    @Override
    public void adapterDidLoadNativeAdReady(final WMAdBaseAdapter baseAdapter, final AdStrategy strategy, final List nativeADDataList) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadNativeAdReady() called with: strategy = [" + strategy.getName() + "] ");

            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();

            if (sourceStatusListener != null) {
                if (strategy.isSourceStatusEnabled() && !strategy.isStatusReported()) {
                    strategy.setStatusReported(true);

                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(adRequest);
                    sourceStatusListener.onAdSourceLoadSuccess(adInfo);
                }
            }

            PointReporter.report("ready", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object object) {
                    if (object instanceof PointEntityWind) {
                        PointEntityWind wind = (PointEntityWind) object;

                        wind.setLoad_id(strategy.getLoadId());
                        wind.setAd_cnt(String.valueOf(nativeADDataList.size()));
                        wind.setExecution_scene(isBackgroundLoad ? "0" : "1");
                        if (waterfall != null) {
                            wind.setLoad_model(String.valueOf(waterfall.loadModel));
                            wind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        fillPlatformRequestId(baseAdapter, wind);
                    }
                }
            });

            AdEventReporter.getInstance().report(0, adRequest.getPlacementId(), strategy, getRequestId(baseAdapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the waterfall path it drops stale callbacks, cancels this strategy's timeout and marks it
     * loaded. It then lets a waiting bid or ready consumer take the result, caches the ads and
     * reports success when isWhenSuccessReady allows. On the pre-stage path it only passes the
     * adapter to the ready callback.
     */
    @Override
    public void adapterDidLoadNativeAdSuccessAd(WMAdBaseAdapter adapter, AdStrategy strategy, List nativeADDataList) {
        WMLogUtil.i("adapterDidLoadNativeAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + isBackgroundLoad);

        if (isBackgroundLoad) {

            if (strategies != null) {
                if (!strategies.contains(strategy)) {
                    WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                    return;
                }
            }

            handler.removeMessages(2000, strategy);

            strategy.setLoaded(true);

            if (strategy.isReusedBid()) {
                if (strategy.isWaitingBid()) {
                    strategy.setWaitingBid(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                if (readyCallback != null) {
                    readyCallback.onLoadFinished(strategy);
                }
                if (strategy.isWaitingReady()) {
                    strategy.setWaitingReady(false);
                    return;
                }
            }

            if (adapter != null) {
                strategy.setReadyTime(adapter.getAdapterReadyTime());
            }

            if (adCache != null) {
                // The ads are cached even if success is not reported yet, so getNativeAds and
                // getAdInfoList can read them later.
                adCache.put(strategy.getStrategyKey(), nativeADDataList);
            }

            if (isWhenSuccessReady(strategyConfig, strategy)) {
                onLoadSuccess(adapter, strategy, nativeADDataList);
            }
        } else {
            if (readyCallback != null) {
                readyCallback.onLoadSuccess(strategy, adapter);
            }
        }
    }

    /**
     * Reports a landing page show point with load id and offer id.
     */
    @Override
    public void adapterDidShowLangPageAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, final String offerId) {
        WMLogUtil.i(WMLogUtil.TAG, "adapterDidShowLangPageAd() called with: strategy = [" + strategy.getName() + "]");
        PointReporter.report("landing_page_show", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind wind = (PointEntityWind) object;
                    wind.setLoad_id(strategy.getLoadId());
                    wind.setOffer_id(offerId);
                }
            }
        });
    }

    /**
     * Playback start sets loadStatus to 2 and records frequency once per non-empty offer id. First
     * play fires only when the offer id equals the string form of the first ad's hashCode and the
     * strategy has not played before. It then sends start tracking, a start point and event 1.
     */
    @Override
    public void adapterDidStartPlayingAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, final String offerId) {
        loadStatus = 2;
        WMLogUtil.i(getClass().getSimpleName() + "----adapterDidStartPlayingAd() called with: strategy = [" + strategy.getName() + "]");

        if (!TextUtils.isEmpty(offerId) && !playedAdIds.contains(offerId)) {
            playedAdIds.add(offerId);

            FrequencyController.getInstance().record(new FreEntity(strategy.getChannelId(), adRequest.getPlacementId(), strategy.getChannelPlacementId()));
        }

        List<WMNativeAdData> adDataList = getNativeAds();

        if (adDataList != null && adDataList.size() > 0) {
            WMNativeAdData adData = adDataList.get(0);
            if (!TextUtils.isEmpty(offerId) && offerId.equals(String.valueOf(adData.hashCode()))) {
                if (!strategy.isFirstPlayed()) {
                    strategy.setFirstPlayed(true);
                    if (listener != null) {
                        listener.onNativeAdFirstPlay();
                    }
                }
            }
        }

        if (adapter != null) {
            strategy.setGroEcpm(adapter.getGroEcpm());
        }

        sendTobidTracking("start", strategy, adRequest);

        PointReporter.report("start", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind wind = (PointEntityWind) object;

                    wind.setLoad_id(strategy.getLoadId());
                    wind.setEcpm(String.valueOf(strategy.getEcpm()));
                    wind.setSub_category(String.valueOf(strategy.getSubCategory()));
                    wind.setOffer_id(offerId);
                    wind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));

                    Float currencyExRate = strategy.getExchangeRate();
                    if (currencyExRate != null) {
                        wind.setExchange_rate(String.valueOf(currencyExRate));
                    }

                    if (waterfall != null) {
                        wind.setLoad_model(String.valueOf(waterfall.loadModel));
                        wind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }

                    Map<String, String> options = wind.getOptions();
                    options.put("active_id", ActiveIdManager.getInstance().getActiveId());

                    fillPlatformRequestId(adapter, wind);
                }
            }
        });

        AdEventReporter.getInstance().report(1, adRequest.getPlacementId(), strategy, getRequestId(adapter));
    }

    /**
     * Unlike the click and start points, this sets a new options map. is_minor is "1" when the
     * user is not an adult, and is_unpersonalized is "1" when ads are not personalized.
     */
    private void reportLoadEvent(AdStrategy strategy) {

        PointReporter.report("load", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {

                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");
                    pointEntityWind.setExecution_scene(isBackgroundLoad ? "0" : "1");
                    if (waterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }

                    Map<String, String> options = new HashMap<>();
                    options.put("is_minor", ConsentManager.getInstance().isAdult() ? "0" : "1");
                    options.put("is_unpersonalized", ConsentManager.getInstance().isPersonalized() ? "0" : "1");
                    options.put("active_id", ActiveIdManager.getInstance().getActiveId());
                    pointEntityWind.setOptions(options);
                }
            }
        });
    }

    /**
     * Every fresh load gets a new loadId and goes back to the pre-stage path until the loader
     * reports strategies. The loader is created once and reused, and its callbacks read the
     * controller's current fields, such as isBidding, each time they run.
     */
    private void initStrategyManager() {

        loadId = UUID.randomUUID().toString();
        adRequest.setLoadId(loadId);
        isBackgroundLoad = false;
        readyCallback = null;
        isAdLoaded = false;
        if (strategyConfig == null) {
            strategyConfig = new StrategyLoader(this, new StrategyLoader.StrategyCallback() {

                @Override
                public void onPreloadReady(AdStrategy strategy, PreloadStrategyLoader.ReadyCallback callback) {
                    // autoLoad on the strategy follows isBidding for this load, and the same holds
                    // in each callback below.
                    strategy.autoLoad = isBidding;

                    readyCallback = callback;

                    if (isNeedInit2(strategy)) {
                        runOnExecutor(1, strategy);
                    } else {
                        loadBiddingPrice(strategy, false);
                    }
                }

                @Override
                public void onBidReady(AdStrategy strategy, StrategyLoader.BidPriceListener callback) {
                    strategy.autoLoad = isBidding;

                    biddingCallback = callback;
                    if (isNeedInit2(strategy)) {
                        runOnExecutor(2, strategy);
                    } else {
                        loadBiddingPrice(strategy, true);
                    }
                }

                @Override
                public Map<String, String> getWinBidInfo(AdStrategy strategy) {
                    strategy.autoLoad = isBidding;
                    return NativeAdController.this.getWinBidInfo(strategy);
                }

                @Override
                public void onBidFailed(AdStrategy strategy, WindMillError error) {
                    strategy.autoLoad = isBidding;
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onStrategyReady(final List<AdStrategy> strategyList, LoadConfig waterfall) {
                    // Switching isBackgroundLoad on routes later adapter callbacks through the
                    // waterfall path. The bid listener is dropped so pre-stage results no longer
                    // reach it.
                    isBackgroundLoad = true;

                    if (biddingCallback != null) {
                        biddingCallback = null;
                    }

                    strategies = strategyList;
                    NativeAdController.this.waterfall = waterfall;
                }

                @Override
                public void onStrategyFailed(WindMillError error, String act, List<AdStrategy> strategies) {
                    isBackgroundLoad = true;

                    if (biddingCallback != null) {
                        biddingCallback = null;
                    }

                    if (isAdLoaded) {
                        //上一次的已经加载成功
                        return;
                    }

                    // Clears state and splits the strategies by price for the request before
                    // reporting the loader's error.
                    notifyBidResultFail();
                    splitByPrice(strategies, adRequest);
                    handleLoadError(error, null, null);
                }

                @Override
                public void onAdapterPassFilter(AdStrategy agent) {
                    agent.autoLoad = isBidding;
                    try {
                        WMLogUtil.i("----WMSController--adapterLoadPassFilter: " + isNeedInit2(agent) + " " + agent.getName());
                        // A preload strategy already has a load outcome, so checkLoadState replays
                        // it instead of loading again.
                        if (agent.isPreload()) {
                            checkLoadState(agent);
                            return;
                        }
                        String name = AdapterNameResolver.resolve(agent);
                        // 初始化adapter，过滤掉没有接入的广告平台
                        WMAdBaseAdapter baseAdapter = initializeChannelAdapter(adRequest, agent, name, NativeAdController.this);
                        // The executor is used only when the strategy needs initialization and the
                        // adapter has not loaded yet. Otherwise initAndLoadAdapter runs directly
                        // and can replay an already loaded adapter.
                        if (isNeedInit2(agent) && baseAdapter != null && !baseAdapter.isLoadSuccess()) {
                            runOnExecutor(3, agent);
                        } else {
                            initAndLoadAdapter(agent);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdapterPassFilterBackup(AdStrategy strategy) {
                    strategy.autoLoad = isBidding;
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());
                    // A reused bid or preload backup replays its earlier outcome instead of
                    // starting a new load.
                    if (strategy.isReusedBid() || strategy.isPreload()) {
                        checkLoadState(strategy);
                        return;
                    }

                    if (isNeedInit2(strategy)) {
                        runOnExecutor(3, strategy);
                    } else {
                        initAndLoadAdapter(strategy);
                    }
                }
            });
        }
        // Runs on every fresh load, even when the loader object is reused, and passes the handler
        // for timeout messages.
        strategyConfig.load(adRequest, this, handler);
    }
}
