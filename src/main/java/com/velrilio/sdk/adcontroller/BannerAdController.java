/*
 * Runs the load, automatic refresh and event reporting for one banner placement. A caller builds
 * the controller with a request, a BannerAdListener and a VisibilityChecker, then calls loadAd; if
 * the request passes the filter, startLoad and internalLoadAd hand it to a StrategyLoader, which
 * calls back to preload, bid on or load each ad source strategy. Adapters report back through the
 * WMAdConnector methods. While isBackgroundLoad is false, their results go only to the loader's
 * bid and ready callbacks; once the loader delivers its strategy list, they decide the round, and
 * the first source to win moves adStatus from loading to ready and hands its banner view to the
 * listener. One Handler on the SDK looper carries the total timeouts, the per-source timeouts and
 * the refresh timer, so they run one at a time, and destroyAd empties it before releasing adapters
 * and the loader.
 */
package com.velrilio.sdk.adcontroller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.czhj.sdk.common.ClientMetadata;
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
import com.velrilio.sdk.models.FreEntity;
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

/**
 * Most state used here (adStatus, strategies, strategyMap, adapterErrors, strategyConfig,
 * waterfall, isBackgroundLoad, isAdLoaded, isLoadFinished, adInfo) is inherited, and it is shared
 * between handler messages, adapter callbacks and posted main-thread runnables.
 */
public class BannerAdController extends BaseAdController implements WMAdConnector {
    /**
     * Created in the constructor on the looper from WindMillAd.sharedAds(); message codes
     * 1000/1001 are total timeouts, 1003/1004 move the timeout stage, 2000 is a per-source timeout
     * and refreshMessageWhat is the refresh timer.
     */
    private Handler bannerHandler;
    /**
     * Set to null by destroyAd, so every posted runnable checks it before calling and simply does
     * nothing after destruction.
     */
    private BannerAdListener bannerAdListener;

    /**
     * Every method of this listener is invoked from a runnable passed to postToMainThread; the
     * isRefreshRequest flag of the request decides between the load and auto-refresh variants.
     */
    public interface BannerAdListener {
        void onAdAutoRefreshFail(WindMillError error, String placementId);

        void onAdAutoRefreshed(AdInfo adInfo, View view);

        void onAdClicked(AdInfo adInfo);

        void onAdClosed(AdInfo adInfo);

        void onAdLoadError(WindMillError error, String placementId);

        void onAdLoadSuccess(View view, String placementId);

        void onAdShown(AdInfo adInfo);
    }

    /**
     * checkVisibleStart is called once after each first (non-refresh) successful load;
     * isCanRefresh is asked each time the refresh timer fires, and a false answer defers the
     * refresh until onVisibleChange reports the view visible.
     */
    public interface VisibilityChecker {
        public abstract void checkVisibleStart();

        public abstract boolean isCanRefresh();
    }

    /**
     * May be null; the refresh timer then always marks the refresh as pending instead of loading.
     */
    private VisibilityChecker visibilityChecker;
    /**
     * Passed back to the load and refresh failure callbacks; taken from the request in the
     * constructor and again in each startLoad.
     */
    private String placementId;

    /**
     * Distinct from the other message codes, so removeMessages(refreshMessageWhat) cancels only
     * the refresh timer.
     */
    private final int refreshMessageWhat = 3000; // 自动刷新

    /**
     * Per-source timeout in milliseconds, used by loadWithAdapter only when the strategy's own
     * timeout is 0.
     */
    private long loadTimeout = 15000; // 单个广告源默认超时时间15s
    /**
     * Captured in onAdapterPreload and cleared at the start of every internalLoadAd, so a new
     * round never reports to the previous round's callback.
     */
    private PreloadStrategyLoader.ReadyCallback readyCallback;// 多层加载策略 回调

    /**
     * Replaced with a fresh UUID in each internalLoadAd and copied onto the request, every
     * strategy that loads, and the report points.
     */
    private String loadId = "";

    // load事件上报
    private void reportLoadPoint(AdStrategy strategy) {
        // Sends a "load" point for a strategy; execution_scene is "1" while the strategy loader is
        // still running and "0" once isBackgroundLoad is set, and is_minor and is_unpersonalized
        // are "1" when the consent manager reports not adult or not personalized.
        PointReporter.report("load", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");
                    pointEntityWind.setExecution_scene(isBackgroundLoad ? "0" : "1");
                    // waterfall stays null until the first onStrategySuccess, so earlier load
                    // points carry no load model or concurrency count.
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

    private String logTag = "----WMBannerAdController";

    /**
     * Set when the refresh timer fires while the checker forbids a refresh; cleared once
     * resetLoadState runs.
     */
    private boolean refreshPending = false;
    /**
     * Milliseconds between automatic refreshes; values of 0 or below (the start value is -1) turn
     * refresh off. Set only in onStrategySuccess.
     */
    private long refreshInterval = -1;

    /**
     * 重置加载状态，开启下次广告加载
     */
    public void resetLoadState() {
        // Does nothing while refresh is off. Otherwise it flags the request as a refresh, so its
        // outcome goes to onAdAutoRefreshed or onAdAutoRefreshFail, starts a new load and re-arms
        // the timer; the next tick is refreshInterval after this call whatever the load does, e.g.
        // 30000 ms later for a 30 s interval.
        if (refreshInterval > 0) {
            if (adRequest != null) {
                adRequest.setRefreshRequest(true);
                loadAd(adRequest);
            }
            refreshPending = false;
            if (bannerHandler != null) {
                // Removing before sending keeps at most one refresh message queued.
                bannerHandler.removeMessages(refreshMessageWhat);
                bannerHandler.sendEmptyMessageDelayed(refreshMessageWhat, refreshInterval);
            }
        }
    }

    // 可见性变化：等待中的刷新在可见时执行，并上报显示/隐藏事件
    public void onVisibleChange(boolean visible, final View view) {
        WMLogUtil.d(visible + "-------------visibleChange------------" + view.hashCode() + ":" + view.getTag());
        // Visibility alone never starts a load; only a refresh deferred by the timer runs here.
        if (visible && refreshPending) {
            resetLoadState();
        }
        AdStrategy tagStrategy;
        // The tag is the strategy stored in handleAdapterLoaded; any other tag type makes the cast
        // throw, and the event is then reported without strategy details.
        try {
            tagStrategy = (AdStrategy) view.getTag();
        } catch (Exception e) {
            e.printStackTrace();
            tagStrategy = null;
        }
        final AdStrategy strategy = tagStrategy;
        // offer_id is the view's hash code, the same value for every show and hide of that view;
        // load_id and ecpm come from the tagged strategy, not from the current round.
        PointReporter.report(visible ? "ad_show" : "ad_hide", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setOffer_id(String.valueOf(view.hashCode()));
                    if (strategy != null) {
                        pointEntityWind.setLoad_id(strategy.getLoadId());
                        pointEntityWind.setEcpm(String.valueOf(strategy.getEcpm()));
                    }
                    if (waterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                }
            }
        });
    }

    /**
     * Ends a round that produced nothing: status back to none, no loaded strategies kept, every
     * strategy of the round reset. Called on total timeout, when every source failed, and from
     * onStrategyFail.
     */
    public void notifyBidResultFail() {
        // Load一轮全部失败，重置状态
        adStatus = AdStatus.AdStatusNone;
        strategyMap.clear();
        if (strategies != null) {
            for (AdStrategy adStrategy : strategies) {
                adStrategy.reset();
            }
        }
    }


    /**
     * The request must not be null, since its placement id is read here; the three collections are
     * created before the handler so messages always find them.
     */
    public BannerAdController(Activity activity, WindMillAdRequest windMillAdRequest, BannerAdListener bannerAdListener, VisibilityChecker visibilityChecker) {
        this.strategies = new ArrayList<>();
        this.strategyMap = new HashMap<>();
        this.adapterErrors = new HashMap<>();
        this.setActivity(activity);
        this.bannerAdListener = bannerAdListener;
        this.visibilityChecker = visibilityChecker;
        this.adRequest = windMillAdRequest;
        this.placementId = windMillAdRequest.getPlacementId();
        try {
            // If creating the handler throws, the exception is dropped and bannerHandler stays
            // null.
            this.bannerHandler = new Handler(WindMillAd.sharedAds().getTobidHandlerLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Both codes are handled as the total load timeout.
                        case 1000:
                        case 1001: /* 总超时 */
                            WMLogUtil.e("----loadAd---动态总超时---超时阶段：" + timeoutStage + "  thread:：" + Thread.currentThread() + " loadId：" + loadId);
                            // The stage is copied before resetTimeout runs, and this copy is what
                            // handleLoadError reports.
                            String currTimeoutStage = timeoutStage;
                            resetTimeout(bannerHandler);

                            // A timeout that arrives after the round became ready or failed is
                            // ignored apart from resetTimeout.
                            if (adStatus == AdStatus.AdStatusLoading) {
                                WMLogUtil.e("------------loadAd-----总超时------------" + loadId);
                                dispatchStrategyResult(strategyConfig);
                                /* 检查并返回能用的策略 */
                                AdStrategy strategy = selectReusableStrategy();
                                if (strategy != null) {
                                    strategy.setLoadStep(1);
                                    if (strategy.getSelectType() == 1) {
                                        if (strategy.getSelectLoadType() == 1) {
                                            // initAndLoadAdapter returns true only when a bidding
                                            // adapter had already loaded; in every other case,
                                            // including one where it starts a fresh load, the code
                                            // goes on to the failure steps.
                                            if (initAndLoadAdapter(strategy)) {
                                                return;
                                            }
                                        } else if (strategy.getSelectLoadType() == 0 && strategy.isReady()) {
                                            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
                                            return;
                                        }
                                    } else if (strategy.isPreload()) {
                                        // The retry flag is cleared first, because
                                        // adapterDidLoadAdSuccessAd otherwise may return early at
                                        // its canRetryPreload check.
                                        if (strategy.isReady()) {
                                            strategy.setPreloadRetry(false);
                                            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
                                            return;
                                        }
                                    } else {
                                        WMAdBaseAdapter adapter = getAdapter(strategy);
                                        // Plain strategies are used only if their adapter already
                                        // loaded, and they go straight to handleAdapterLoaded
                                        // without the isWhenSuccessReady check.
                                        if (adapter != null && adapter.isLoadSuccess()) {
                                            handleAdapterLoaded(adapter, strategy);
                                            return;
                                        }
                                    }
                                }
                                /* 都失败则执行callback */
                                if (strategyConfig != null) {
                                    strategyConfig.stopLoading();
                                }
                                reportHbTimeoutLoss(adRequest, strategies, loadId);
                                notifyBidResultFail();
                                handleLoadError(WindMillError.ERROR_LOAD_AD_TIME_OUT, null, currTimeoutStage);
                            }
                            break;

                        case 1003: /* 超时阶段超过第一个超时设置 */
                            // msg.arg1 is passed through unchanged to the stage setter.
                            setFirstTimeout(bannerHandler, msg.arg1);
                            break;

                        case 1004: /* 超时阶段超过第二个超时设置 */
                            setSecondTimeout(bannerHandler, msg.arg1);
                            break;

                        // Per-source timeout posted by loadWithAdapter with the strategy as obj;
                        // it becomes an ERROR_CHANNEL_LOAD_AD_TIME_OUT failure with no adapter, an
                        // error code that adapterDidFailToLoadAd never reports to the source
                        // status listener.
                        case 2000:
                            try {
                                Object obj = msg.obj;
                                if (obj instanceof AdStrategy) {
                                    AdStrategy strategy = (AdStrategy) obj;

                                    WindMillError windMillError = WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT;
                                    WMAdapterError adapterError = new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage());
                                    adapterDidFailToLoadAd(null, strategy, adapterError);
                                }
                            } catch (Throwable e) {
                                WMLogUtil.e("loadAd strategy name" + e.getMessage());
                            }
                            break;
                        case refreshMessageWhat:
                            WMLogUtil.d("------------mRefreshTask------------" + System.currentTimeMillis());
                            // With no checker, or when it says no, the refresh only becomes
                            // pending and the timer is not re-armed until resetLoadState runs.
                            if (visibilityChecker != null && visibilityChecker.isCanRefresh()) {
                                resetLoadState();
                            } else {
                                refreshPending = true;
                            }
                            break;
                    }
                }
            };
        } catch (Exception e) {
        }
    }

    /**
     * Used for preload and backup strategies, whose adapters may already have finished: ready goes
     * down the success path, failed goes down the failure path with the stored error (or a
     * substitute when none was stored), and still loading does nothing, leaving the adapter's own
     * callback to deliver the result.
     */
    private void checkLoadStatus(AdStrategy strategy) {
        if (strategy.isReady()) {
            // 预加载 ReadyCallback结果 准备就绪
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isLoadFailed()) {
            // 预加载 ReadyCallback结果 准备失败
            WMAdapterError preloadAdapterError = strategy.getLoadError();
            if (preloadAdapterError == null) {
                preloadAdapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, preloadAdapterError);
        } else {
            // 预加载尚未就绪，广告源正在加载中
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------" + "isLoading------------" + strategy.getName());
        }
    }

    /**
     * Sends the click point with load id, currency coefficient and, only when not null, exchange
     * rate, then refreshes adInfo from this strategy on the main thread before calling
     * onAdClicked.
     */
    @Override
    public void adapterDidAdClick(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        // 点击上报
        PointReporter.report("click", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(strategy.getLoadId());
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    pointEntityWind.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    BannerAdController.this.fillPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                updateAdInfo(adRequest, strategy);
                if (bannerAdListener != null) {
                    bannerAdListener.onAdClicked(adInfo);
                }
            }
        });
    }

    /**
     * Empty: download clicks produce no report or callback.
     */
    @Override
    public void adapterDidAdClickDownload(WMAdBaseAdapter adAdapter, AdStrategy strategy) {

    }

    /**
     * Same pattern as clicks: a "close" point first, then adInfo refreshed from the strategy on
     * the main thread and passed to onAdClosed.
     */
    @Override
    public void adapterDidCloseAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        // 关闭上报
        PointReporter.report("close",  adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(strategy.getLoadId());
                    pointEntityWind.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    BannerAdController.this.fillPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                updateAdInfo(adRequest, strategy);
                if (bannerAdListener != null) {
                    bannerAdListener.onAdClosed(adInfo);
                }
            }
        });
    }

    /**
     * Every failure of a source in the round comes through here, from adapters, from per-source
     * timeouts, from filter rejections and from the init and load helpers below.
     */
    @Override
    public void adapterDidFailToLoadAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: " + "strategy = [" + strategy.getName() + "], error = [" + error + "]");

        // While the strategy loader is still running, a failure only reaches the loader (bid
        // listener for bidding strategies, ready callback for preloads) and the source status
        // listener; nothing is recorded for the round.
        if (!isBackgroundLoad) {
            if (strategy.isBidding()) {
                if (bidPriceListener != null) {
                    bidPriceListener.onBidFailed(strategy, error);
                }
            } else if (strategy.isPreload()) {// 预加载 准备失败
                if (readyCallback != null) {
                    readyCallback.onReadyFailed(strategy, error, "ready");
                }
            }
            /* 广告源错误上报 */
            final WMAdSourceStatusListener statusListener = getSourceStatusListener();
            // Each strategy reports a source failure at most once, guarded by isSourceReported;
            // per-source timeouts are never reported to this listener.
            if (statusListener != null && strategy.isReportable() && !strategy.isSourceReported() && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                strategy.setSourceReported(true);
                AdInfo sourceInfo = new AdInfo(strategy);
                sourceInfo.fillData(adRequest);
                statusListener.onAdSourceLoadFailed(sourceInfo, error);
            }
            return;
        }

        /* 广告源错误上报 */
        final WMAdSourceStatusListener statusListener = getSourceStatusListener();
        if (statusListener != null && strategy.isReportable() && !strategy.isSourceReported() && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
            strategy.setSourceReported(true);
            AdInfo sourceInfo = new AdInfo(strategy);
            sourceInfo.fillData(adRequest);
            statusListener.onAdSourceLoadFailed(sourceInfo, error);
        }

        // Only the first failure of a strategy sends an error point, since setLoadResult below
        // marks it as failed.
        if (!strategy.isLoadFailed()) {
            reportErrorPoint(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        }

        // 不属于当前阶段的策略直接返回
        if (strategies != null && !strategies.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }

        // Cancels only this strategy's per-source timeout, matched by the message object.
        bannerHandler.removeMessages(2000, strategy);

        // 每个渠道失败都要保存，最后整个tobid失败才能报指定的错误
        adapterErrors.put(strategy.getName() + "-" + strategy.getId(), error);
        strategy.setLoadResult(true, error);

        // The first failure of a backup that may retry only clears its retry flag; no fallback,
        // next load or final error follows from this call.
        if (strategy.isBackup()) { // 互斥广告源 失败
            if (strategy.canRetryBackup()) {
                strategy.setRetryBackup(false);
                return;
            }
        } else if (strategy.isPreload()) {// 预加载 准备失败
            if (readyCallback != null) {
                readyCallback.onReadyPassed(strategy);
            }
            if (strategy.canRetryPreload()) {
                strategy.setPreloadRetry(false);
                return;
            }
        }

        // 判断是否有可用的广告源
        AdStrategy whenFailReadyStrategy = getWhenFailReadyStrategy(strategyConfig, strategy);
        if (whenFailReadyStrategy != null) {
            adapterDidLoadAdSuccessAd(getAdapter(whenFailReadyStrategy), whenFailReadyStrategy);
            return;
        }

        if (strategyConfig != null) {
            strategyConfig.loadNext(strategy);
        }
        // 所有策略失败，通知失败 则回调失败
        if (adapterErrors.keySet().size() == strategies.size()) {
            if (adStatus == AdStatus.AdStatusLoading) {
                notifyBidResultFail();
                bannerHandler.removeMessages(2000); // 清空超时消息
                resetTimeout(bannerHandler);
                handleLoadError(WindMillError.ERROR_AD_NO_FILL.copy(), strategy, null);
            }
        }
    }

    @Override
    public void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {

    }

    /**
     * Reports an adapter's ready event: source success once per strategy, a "ready" point, and
     * AdEventReporter type 0 (starts use type 1); any exception here is printed and not passed
     * back to the adapter.
     */
    @Override
    public void adapterDidLoadAdReady(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");

            /* 广告源成功上报 */
            final WMAdSourceStatusListener statusListener = getSourceStatusListener();
            if (statusListener != null && strategy.isReportable() && !strategy.isSourceReported()) {
                strategy.setSourceReported(true);
                AdInfo sourceInfo = new AdInfo(strategy);
                sourceInfo.fillData(adRequest);
                statusListener.onAdSourceLoadSuccess(sourceInfo);
            }

            // 预缓存ready事件上报
            PointReporter.report("ready",  adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object obj) {
                    if (obj instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) obj;
                        pointEntityWind.setLoad_id(strategy.getLoadId());
                        pointEntityWind.setExecution_scene(isBackgroundLoad ? "0" : "1");
                        if (waterfall != null) {
                            pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        BannerAdController.this.fillPlatformRequestId(adapter, pointEntityWind);
                    }
                }
            });

            AdEventReporter.getInstance().report(0, adRequest.getPlacementId(), strategy, getRequestId(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success path for a source, used by adapters and by the timeout, fallback and reuse branches
     * in this controller.
     */
    @Override
    public void adapterDidLoadAdSuccessAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: " + "strategy = [" + strategy.getName() + "] " + isBackgroundLoad);

        // While the strategy loader is still running, a success only goes to the loader's ready
        // callback.
        if (!isBackgroundLoad) {
            if (readyCallback != null) {
                readyCallback.onReadyLoaded(strategy, adapter);
            }
            return;
        }

        // Successes from an earlier round's strategies are dropped.
        if (strategies != null && !strategies.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }

        bannerHandler.removeMessages(2000, strategy);

        //标记成功
        strategy.setLoadSuccess(true);
        // 互斥广告源
        if (strategy.isBackup()) {
            // As in the failure path, a backup or preload with its retry flag set only clears the
            // flag and returns.
            if (strategy.canRetryBackup()) {
                strategy.setRetryBackup(false);
                return;
            }
        } else if (strategy.isPreload()) {// 预加载 准备成功
            if (readyCallback != null) {
                readyCallback.onReadyPassed(strategy);
            }
            if (strategy.canRetryPreload()) {
                strategy.setPreloadRetry(false);
                return;
            }
        }

        // 设置ready时间
        if (adapter != null) {
            // Ready time comes from the adapter; with no adapter (e.g. a preload found ready) the
            // strategy keeps its own value.
            strategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }
        if (strategyMap != null) {
            if (strategy.getChannelObject() == null && adapter != null) {
                Object channelObject = adapter.getChannelObject();
                strategy.setChannelObject(channelObject);
            }
            // strategyMap collects every source that loaded in the round, keyed by unique key, and
            // is what isAdReady and getAdInfoList read.
            strategyMap.put(strategy.getUniqueKey(), strategy);
        }
        // isWhenSuccessReady decides whether this success ends the round now; if not, the strategy
        // only stays in strategyMap for a later step to pick.
        if (isWhenSuccessReady(strategyConfig, strategy)) {
            handleAdapterLoaded(adapter, strategy);
        }
    }

    /**
     * The price is stored on the strategy as both bid price and price result, then passed on to
     * the loader while it still holds a bid listener; a null strategy is ignored.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy strategy, String price) {
        if (strategy != null) {
            WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: " + "strategy = [" + strategy.getName() + "], price = [" + price + "]");
            strategy.setBidPrice(price);
            strategy.setPriceResult(price);

            // 回调到上层
            if (bidPriceListener != null) {
                bidPriceListener.onBidPrice(strategy, price);
            }
        }
    }

    @Override
    public void adapterDidPlayEndAd(WMAdBaseAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidRewardAd(WMAdBaseAdapter adapter, AdStrategy strategy, boolean isRewarded) {

    }

    @Override
    public void adapterDidSkipAd(WMAdBaseAdapter adapter, AdStrategy strategy) {

    }

    /**
     * A shown banner: the frequency record for the parent strategy and placement is written first,
     * then tracking, a "start" point with price data, AdEventReporter type 1, and onAdShown on the
     * main thread.
     */
    @Override
    public void adapterDidStartPlayingAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        FrequencyController.getInstance().record(new FreEntity(strategy.getParentStrategy(), adRequest.getPlacementId(), strategy.getId()));
        sendTobidTracking("start", strategy, adRequest);
        PointReporter.report("start", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(strategy.getLoadId());
                    pointEntityWind.setEcpm(String.valueOf(strategy.getEcpm()));
                    pointEntityWind.setSub_category(String.valueOf(strategy.getSubCategory()));
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    if (waterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }

                    pointEntityWind.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    BannerAdController.this.fillPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
        AdEventReporter.getInstance().report(1, adRequest.getPlacementId(), strategy, getRequestId(adapter));
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                updateAdInfo(adRequest, strategy);
                if (bannerAdListener != null) {
                    bannerAdListener.onAdShown(adInfo);
                }
            }
        });
    }

    /**
     * True exactly when a positive refresh interval is set.
     */
    @Override
    public boolean isAutoLoadEnabled() {
        return refreshInterval > 0;
    }

    /**
     * Entry point for first loads and refreshes alike; only WindFilterKeepGoing starts a load,
     * every other filter result maps to one error sent straight through notifyLoadFailed, without
     * the callback error report that handleLoadError adds.
     */
    public void loadAd(WindMillAdRequest adRequest) {
        WMLogUtil.i(logTag + "------loadAd");
        isHbFinished = false;
        FilterResult result = checkLoadFilter(adRequest.isRefreshRequest(), adRequest);
        // Cleared before any error below, so a rejected call can still reach onAdLoadError.
        isLoadFinished = false;
        adRequest.isLoadToOut = false;
        switch (result) {
            case WindFilterKeepGoing:
                WMLogUtil.i(logTag + "------WindFilterKeepGoing");
                startLoad(adRequest);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                // Init failures are split by whether an app id was set: none gives ERROR_NOT_INIT,
                // otherwise ERROR_INIT_EXCEPTION.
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

    // 开始load 走策略逻辑
    public void startLoad(final WindMillAdRequest adRequest) {
        // Status becomes loading and the errors, strategies and loaded map are emptied before the
        // round starts, so the counts in adapterDidFailToLoadAd compare only this round's results.
        this.adRequest = adRequest;
        placementId = adRequest.getPlacementId();
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(adRequest.getUserId());
        adapterErrors.clear();
        strategies.clear();
        strategyMap.clear();
        internalLoadAd(adRequest);
    }

    private void internalLoadAd(final WindMillAdRequest adRequest) {
        // Each round gets a new loadId; isBackgroundLoad false sends early adapter results to the
        // loader, and isAdLoaded false lets onStrategyFail report again.
        final String ran = UUID.randomUUID().toString();
        loadId = ran;
        this.adRequest = adRequest;
        adRequest.setLoadId(ran);
        isBackgroundLoad = false;
        readyCallback = null;
        isAdLoaded = false;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);

        // The loader is created once and reused for every later round; its callback keeps the
        // request passed on this first call, which is the one onStrategyFail gives to
        // splitByPrice.
        if (strategyConfig == null) {
            strategyConfig = new StrategyLoader(this, new StrategyLoader.StrategyCallback() {
                @Override
                public void onAdapterPreload(AdStrategy strategy, PreloadStrategyLoader.ReadyCallback callback) {
                    // The callback is kept so later preload results can be reported; strategies
                    // whose adapter needs init are loaded on the executor with code 1, the others
                    // directly as non-bidding loads.
                    readyCallback = callback;
                    WMLogUtil.i(logTag + "---adapterPreloadAd: " + isNeedInit2(strategy) + " " + strategy.getName());
                    // 渠道适配器需要初始化时交给子线程处理
                    if (isNeedInit2(strategy)) {
                        submitStrategyTask(1, strategy);
                    } else {
                        loadBidPrice(strategy, false);
                    }
                }

                @Override
                public void onBiddingPrice(AdStrategy strategy, StrategyLoader.BidPriceListener priceListener) {
                    WMLogUtil.i(logTag + "----adapterLoadBiddingPrice--");
                    // Kept until onStrategySuccess or onStrategyFail; code 2 marks a bidding load
                    // for onStrategyStart.
                    bidPriceListener = priceListener;
                    // 渠道适配器需要初始化时交给子线程处理
                    if (isNeedInit2(strategy)) {
                        submitStrategyTask(2, strategy);
                    } else {
                        loadBidPrice(strategy, true);
                    }
                }

                @Override
                public Map<String, String> onBiddingParameter(AdStrategy strategy) {
                    WMLogUtil.i(logTag + "----adapterLoadBiddingParameter--");
                    // Returns the adapter's bidding token map, or null when no adapter can be
                    // made.
                    return getWinBidInfo(strategy);
                }

                @Override
                public void onNoPassFilter(AdStrategy strategy, WindMillError error) {
                    WMLogUtil.i(logTag + "----adapterLoadNoPassFilter--");
                    // A strategy rejected by the loader's filter is treated as a normal source
                    // failure.
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onStrategySuccess(List<AdStrategy> strategyList, LoadConfig loadConfig) {
                    WMLogUtil.i(logTag + "----onStrategySuccess--");
                    // From here on, adapter results decide the round instead of only feeding the
                    // loader.
                    isBackgroundLoad = true;
                    if (bidPriceListener != null) {
                        bidPriceListener = null;
                    }

                    strategies = strategyList;
                    // The round's strategy list and load configuration, read by failure counting,
                    // isAdReady, destroyAd and the report points.
                    waterfall = loadConfig;

                    // 多层 设置刷新时间 ms毫秒
                    if (loadConfig.timeout < 0 /*是否取消自动刷新*/) {
                        // A negative timeout in the configuration turns auto-refresh off and drops
                        // any pending timer.
                        refreshInterval = -1;
                        bannerHandler.removeMessages(refreshMessageWhat);
                    } else if ((loadConfig.timeoutUnit == 0 && loadConfig.timeout > 5) || (loadConfig.timeoutUnit == 1 && loadConfig.timeout > 5000 /* 最小刷新间隔5s*/)) {
                        // A timeout in seconds (unit 0) is turned into ms.
                        long timeoutMs = loadConfig.timeoutUnit == 0 ? loadConfig.timeout * 1000L : loadConfig.timeout;
                        // The timer is re-armed here only if refresh was already on and the
                        // interval changed; a first enable is armed later in handleAdapterLoaded.
                        if (refreshInterval != -1 && refreshInterval != timeoutMs) {
                            bannerHandler.removeMessages(refreshMessageWhat);
                            bannerHandler.sendEmptyMessageDelayed(refreshMessageWhat, timeoutMs);
                        }
                        // Unit 0 is seconds and unit 1 milliseconds, and only values above 5 s are
                        // taken: unit 0 with 30 gives 30000; unit 1 with 8000 gives 8000.
                        refreshInterval = timeoutMs;
                    } else {
                        // Every other non-negative case (e.g. unit 0 with 5, unit 1 with 3000, or
                        // another unit) falls back to 5000 ms.
                        refreshInterval = 5000;
                    }
                }

                @Override
                public void onStrategyFail(WindMillError error, String errorTip, List<AdStrategy> tempStrategyList) {
                    isBackgroundLoad = true;
                    if (bidPriceListener != null) {
                        bidPriceListener = null;
                    }
                    // A round that already delivered an ad ignores a later loader failure.
                    if (isAdLoaded) {// 已经load成功直接return，不往下走
                        return;
                    }
                    notifyBidResultFail();
                    // Bidding losses are settled on the loader's temporary list before the error
                    // goes out.
                    splitByPrice(tempStrategyList, adRequest);
                    // 所有策略失败，回调失败
                    handleLoadError(error, null, null);
                }

                @Override
                public void onPassFilter(AdStrategy strategy) {
                    WMLogUtil.i(logTag + "----adapterLoadPassFilter--" + strategy.getName() + strategy.isPreload());
                    // 预加载 检测状态步骤
                    if (strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        // 非预加载 对应的渠道适配器 需要初始化子线程处理
                        if (isNeedInit2(strategy)) {
                            submitStrategyTask(3, strategy);
                        } else {
                            initAndLoadAdapter(strategy);
                        }
                    }
                }

                @Override
                public void onPassFilterBackup(AdStrategy strategy) {
                    WMLogUtil.i(logTag + "-----adapterLoadPassFilterBackup--" + strategy.getName());
                    // 互斥广告源 检测状态步骤
                    if (strategy.isBackup() || strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        // 非预加载 对应的渠道适配器 需要初始化子线程处理
                        if (isNeedInit2(strategy)) {
                            submitStrategyTask(3, strategy);
                        } else {
                            initAndLoadAdapter(strategy);
                        }
                    }
                }
            });
        }

        // Started on every round with this controller as connector and the shared handler for
        // timeout messages.
        strategyConfig.start(adRequest, this, bannerHandler);
    }

    /**
     * Builds one AdInfo per source that loaded in the round, in HashMap order; returns null, never
     * an empty list, when nothing loaded or an exception occurs.
     */
    @Override
    public List<AdInfo> getAdInfoList() {
        try {
            if (strategyMap != null && strategyMap.size() > 0) {
                ArrayList<AdInfo> list = new ArrayList<AdInfo>();
                for (Map.Entry<String, AdStrategy> entry : strategyMap.entrySet()) {
                    AdStrategy adStrategy = entry.getValue();
                    AdInfo adInfo = new AdInfo(adStrategy);
                    adInfo.fillData(adRequest);
                    list.add(adInfo);
                }
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the round is ready and some strategy in round order is in strategyMap, not
     * finished, and its adapter says ready; sets isHbFinished as a side effect.
     */
    public boolean isAdReady() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            for (AdStrategy strategy : strategies) {
                if (strategyMap.containsValue(strategy) && !strategy.isFinished()) {
                    WMAdBaseAdapter adapter = getAdapter(strategy);
                    if (adapter != null && adapter.isReady(strategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "isReady true " + strategy.getName() + " load Id " + loadId);
                        isHbFinished = true;
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates or fetches the adapter and asks it for a bidding token, first computing the parent
     * strategy's token the same way, so the call repeats up the parent chain; a null strategy
     * throws at getName inside the try and yields null, which is what a strategy without a parent
     * passes on.
     */
    public Map<String, String> getWinBidInfo(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String adapterId = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(adapterId)) {
                return null;
            }
            WMAdBaseAdapter adapter = initializeChannelAdapter(adRequest, strategy, adapterId, this);
            if (adapter != null) {
                final WindMillAdRequest adRequest = this.adRequest;
                adRequest.setLoadId(loadId);
                strategy.setLoading(true);
                strategy.setLoadId(loadId);// 设置loadId
                final WMAdSourceStatusListener statusListener = getSourceStatusListener();
                AdInfo sourceInfo = new AdInfo(strategy);
                sourceInfo.fillData(adRequest);
                if (statusListener != null) {
                    statusListener.onAdSourceBiddingStart(sourceInfo);
                }
                Map<String, String> token = adapter.loadBidding(getWinBidInfo(strategy.getParentStrategy()), adRequest, strategy);
                // A null token also reports a bidding failure to the source status listener when
                // one is set.
                if (token == null && statusListener != null) {
                    statusListener.onAdSourceBiddingFailed(sourceInfo, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "adapterLoadBidToken is null"));
                }
                return token;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads one strategy in the round. Returns true only when a bidding adapter had already loaded
     * and was served again; any failure (no adapter id, no adapter, version check, exception) is
     * sent to adapterDidFailToLoadAd and returns false.
     */
    public boolean initAndLoadAdapter(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());
            String adapterId = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(adapterId)) {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, adapterError);
                return false;
            }
            WMAdBaseAdapter adapter = initializeChannelAdapter(adRequest, strategy, adapterId, this);
            if (adapter != null) {
                // version控制
                WMAdapterError adapterError = checkAdapterVersion(adapter, strategy);
                if (adapterError != null) {
                    adapterDidFailToLoadAd(adapter, strategy, adapterError);
                    return false;
                }
                final WindMillAdRequest adRequest = this.adRequest;
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                // Load and win points are reported before the load starts, also for the reuse
                // case.
                reportLoadPoint(strategy);
                reportHbWin(adRequest, strategy, loadId);
                if (strategy.isBidding()) {
                    // 判断出价策略已经Load成功,先返回,在判断竞价成功状态
                    if (adapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getId());
                        adapterDidLoadAdSuccessAd(adapter, strategy);
                        return true;
                    } else if (!prepareHbStrategy(strategy)) {// 竞价策略
                        loadWithAdapter(strategy, adapter);
                    }
                } else {
                    loadWithAdapter(strategy, adapter);
                }
            } else {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, adapterError);
            }
        } catch (Throwable e) {
            WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, strategy, adapterError);
        }
        return false;
    }

    /**
     * Arms this strategy's timeout, announces the load and starts it on the main thread; the
     * adapter goes into the shared AdapterPool.
     */
    private void loadWithAdapter(final AdStrategy strategy, final WMAdBaseAdapter adapter) {
        // 设置超时
        bannerHandler.removeMessages(2000, strategy);
        Message message = Message.obtain(bannerHandler, 2000, strategy);
        if (strategy.getTimeout() != 0) {
            bannerHandler.sendMessageDelayed(message, strategy.getTimeout());
        } else {
            bannerHandler.sendMessageDelayed(message, loadTimeout);
        }
        strategy.setLoading(true);

        /* 开始load监听 */
        final WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
        if (sourceStatusListener != null) {
            AdInfo sourceInfo = new AdInfo(strategy);
            sourceInfo.fillData(adRequest);
            if (strategy.isBidding()) {
                // Bidding strategies already loaded through loadBidPrice are in loadedIds and get
                // no second start callbacks.
                if (!loadedIds.contains(strategy.getUniqueKey())) {
                    sourceStatusListener.onAdSourceBiddingStart(sourceInfo);
                    sourceStatusListener.onAdSourceLoadStart(sourceInfo);
                }
            } else {
                sourceStatusListener.onAdSourceLoadStart(sourceInfo);
            }
        }

        AdapterPool.getInstance().add(adapter);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(getWinBidInfo(strategy.getParentStrategy()), null, adRequest, strategy, false);
            }
        });
    }

    // 渠道load
    public void loadBidPrice(final AdStrategy strategy, boolean isBiddingLoad) {
        // Loads a strategy during the loader phase, as a preload or as a bid; failures go through
        // notifyLoadError to the loader, not through the round's failure path.
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBiddingLoad);
            String adapterId = AdapterNameResolver.resolve(strategy);
            if (TextUtils.isEmpty(adapterId)) {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                notifyLoadError(isBiddingLoad, strategy, adapterError);
                return;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(adRequest, strategy, adapterId, this);
            if (adapter != null) {
                reportLoadPoint(strategy);
                final WindMillAdRequest adRequest = this.adRequest;
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);// 设置loadId
                strategy.setLoading(true);
                // The unique key marks this strategy as started, which loadWithAdapter checks
                // before sending start callbacks.
                loadedIds.add(strategy.getUniqueKey());

                /* 开始load监听 */
                final WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
                if (sourceStatusListener != null) {
                    AdInfo sourceInfo = new AdInfo(strategy);
                    sourceInfo.fillData(adRequest);
                    if (isBiddingLoad) {
                        sourceStatusListener.onAdSourceBiddingStart(sourceInfo);
                    }
                    sourceStatusListener.onAdSourceLoadStart(sourceInfo);
                }

                // SDK channel adapters are loaded on the main thread; others load on the calling
                // thread, which is the executor when init was needed; in both cases
                // notifyStrategyBidResult follows loadInnerAd on the same thread.
                if (isSdkChannel(strategy)) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadInnerAd(getWinBidInfo(strategy.getParentStrategy()), null, adRequest, strategy, isBiddingLoad);
                            notifyStrategyBidResult(strategy, adapter);
                        }
                    });
                } else {
                    adapter.loadInnerAd(getWinBidInfo(strategy.getParentStrategy()), null, adRequest, strategy, isBiddingLoad);
                    notifyStrategyBidResult(strategy, adapter);
                }
            } else {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                notifyLoadError(isBiddingLoad, strategy, adapterError);
            }
        } catch (Throwable e) {
            WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            notifyLoadError(isBiddingLoad, strategy, adapterError);
        }
    }

    /**
     * Sends an "error" point of the given type; load_id is the strategy's own when it has one,
     * else the current round's.
     */
    private void reportErrorPoint(final AdStrategy strategy, String type, int errorCode, String externalErrorCode, String message) {
        PointReporter.report("error", type, adRequest, strategy, strategyConfig, errorCode, externalErrorCode, message, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setExecution_scene(isBackgroundLoad ? "0" : "1");
                    if (strategy != null && !TextUtils.isEmpty(strategy.getLoadId())) {
                        pointEntityWind.setLoad_id(strategy.getLoadId());
                    } else {
                        pointEntityWind.setLoad_id(loadId);
                    }
                }
            }
        });
    }

    /**
     * 处理通知渠道策略的回调
     */
    @Override
    public void onStrategyStart(int what, final AdStrategy strategy) {
        // Codes match those given to submitStrategyTask: 1 preload load, 2 bidding load, 3 plain
        // load; any other value is ignored.
        if (what == 1) {
            // 开启子线程 预缓存
            loadBidPrice(strategy, false);
        } else if (what == 2) {
            // 开启子线程 竞价
            loadBidPrice(strategy, true);
        } else if (what == 3) {
            initAndLoadAdapter(strategy);
        }
    }

    @Override
    public void onAdapterError(final AdStrategy strategy, final WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    // 上报并通知广告加载错误
    private void handleLoadError(WindMillError windMillError, AdStrategy strategy, String timeoutStage) {
        // The failure is sent to the callback error report, with the loader's waterfall when a
        // loader exists, before the listener is told.
        try {
            reportCallbackError(strategy, strategyConfig != null ? strategyConfig.getWaterfall() : null, loadId, adRequest, windMillError, timeoutStage);

            notifyLoadFailed(windMillError);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyLoadFailed(final WindMillError windMillError) {
        // Nothing is delivered when the handler could not be created.
        if (bannerHandler != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerAdListener != null) {
                        // Refresh failures go to onAdAutoRefreshFail and leave isLoadFinished and
                        // the timeout state untouched.
                        if (adRequest != null && adRequest.isRefreshRequest()) {
                            bannerAdListener.onAdAutoRefreshFail(windMillError, placementId);
                            return;
                        }
                        // onAdLoadError is sent at most once per load: isLoadFinished latches
                        // after the first.
                        if (!isLoadFinished) {
                            isLoadFinished = true;// 终极加载结果
                            bannerAdListener.onAdLoadError(windMillError, placementId);
                        }
                        // Loading-in-progress and load-interval errors release the latch, so the
                        // load already running can still report its own result; all other errors
                        // reset the timeout state.
                        if (windMillError != null &&
                                (windMillError.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode()
                                        || windMillError.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode())) {
                            isLoadFinished = false; // 如果是load频繁，置为false
                        } else {
                            resetTimeout(bannerHandler);
                        }
                    }
                }
            });
        }
    }

    /**
     * Finishes a round with this adapter: bidding losses are reported, the loader stopped, and
     * only a transition from loading to ready notifies the listener.
     */
    public void handleAdapterLoaded(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        reportLowPriceLoss(adRequest, strategies, strategy, loadId);

        if (strategyConfig != null) {
            strategyConfig.stopLoading();
        }

        // 已经发生回调不在回调
        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            WMAdBaseAdapter adAdapter = getAdapter(strategy);
            if (adAdapter != null && adAdapter != adapter) {
                WMLogUtil.i("controller destroy ready adAdapter " + adAdapter.getClass().getSimpleName());
                AdapterPool.getInstance().remove(adAdapter);
                adAdapter.destroy();
            }
            return;
        }

        // A round that already failed or was reset is not revived by a late success.
        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }

        adStatus = AdStatus.AdStatusReady;
        resetTimeout(bannerHandler);

        notifyAdapterReady(adapter, strategy, strategy.getLoadId(), adRequest);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (bannerAdListener != null) {
                    createAdInfo(adRequest, strategy);

                    View bannerView = adapter.getBannerView();
                    if (bannerView != null) {
                        // onVisibleChange reads this tag to report show and hide with the
                        // strategy's details.
                        bannerView.setTag(strategy); // 显示/隐藏事件从tag中读取strategy

                        // 重新传入strategy的最新信息
                        adapter.updateAdStrategy(strategy);
                        // On a refresh, resetLoadState has already re-armed the timer, so only
                        // onAdAutoRefreshed is sent.
                        if (adRequest != null && adRequest.isRefreshRequest()) {
                            bannerAdListener.onAdAutoRefreshed(adInfo, bannerView);
                        } else {
                            bannerAdListener.onAdLoadSuccess(bannerView, placementId);
                            // After a first load, visibility tracking starts and the refresh timer
                            // is armed when refresh is on.
                            if (visibilityChecker != null) {
                                visibilityChecker.checkVisibleStart();// 开启visible判断
                            }
                            // 设置下一次自动刷新
                            if (bannerHandler != null && refreshInterval > 0) {
                                bannerHandler.removeMessages(refreshMessageWhat);
                                bannerHandler.sendEmptyMessageDelayed(refreshMessageWhat, refreshInterval);
                            }
                        }
                    } else {
                        // A ready adapter without a view is reported as a load failure, while
                        // adStatus stays ready.
                        WindMillError error = WindMillError.ERROR_AD_REQUEST;
                        error.setMessage("adapterDidLoadAdSuccessAd but adapter getBannerView is null");
                        notifyLoadFailed(error);
                    }
                }
            }
        });
    }

    /**
     * One executor for all banner controllers, held weakly and rebuilt when it has been collected
     * or shut down.
     */
    private static WeakReference<ExecutorService> tobidExecutorRef;

    // Load加载时，异步子线程提交策略
    private void submitStrategyTask(int type, final AdStrategy strategy) {
        // Any exception while submitting is turned into a failure of that strategy.
        try {
            if (tobidExecutorRef == null || tobidExecutorRef.get() == null || tobidExecutorRef.get().isShutdown()) {
                tobidExecutorRef = new WeakReference<>(createExecutor("tobid_banner"));
            }
            submitLoadTask(tobidExecutorRef.get(), type, strategy, adRequest);
        } catch (Exception e) {
            WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, strategy, adapterError);
        }
    }


    /**
     * Set by onBiddingPrice and cleared when the loader finishes, after which bid prices are only
     * stored on the strategy.
     */
    private StrategyLoader.BidPriceListener bidPriceListener;

    // 竞价回调出价失败，预加载回调准备失败
    private void notifyLoadError(final boolean isBiddingLoad, AdStrategy strategy, WMAdapterError adapterError) {
        // Bidding loads report to the bid listener and preloads to the ready callback; either may
        // be null, in which case the error is dropped.
        if (isBiddingLoad) {
            if (bidPriceListener != null) {
                bidPriceListener.onBidFailed(strategy, adapterError);
            }
        } else {
            if (readyCallback != null) {
                readyCallback.onReadyFailed(strategy, adapterError, "ready");
            }
        }
    }

    /**
     * Empties the handler queue first, so no timeout or refresh fires during teardown, then
     * destroys the current round's adapters, releases the loader and clears the listener before
     * the destroy report.
     */
    public void destroyAd(boolean isDestroy) {
        if (bannerHandler != null) {
            bannerHandler.removeCallbacksAndMessages(null);
        }
        if (strategies != null) {
            for (AdStrategy strategy : strategies) {
                WMAdBaseAdapter adAdapter = getAdapter(strategy);
                if (adAdapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + adAdapter.getClass().getSimpleName());
                    AdapterPool.getInstance().remove(adAdapter);
                    adAdapter.destroy();
                }
            }
        }
        if (strategyConfig != null) {
            strategyConfig.release();
        }
        isLoadFinished = false;
        bannerAdListener = null;
        reportDestroy(isDestroy, loadId, adRequest, null);
        destroyAdapters();
    }
}
