/*
 * Runs one splash ad placement from request to close. loadAdAndShow either reuses a fresh ready
 * result or, after the load filter passes, starts a StrategyLoader. The loader hands each strategy
 * back through callbacks that create a channel adapter and call loadInnerAd, either directly, on
 * the main thread or through a shared executor. Adapter outcomes return through the WMAdConnector
 * callbacks, which update strategyMap and adapterErrors and then either finish the load or ask the
 * loader for the next strategy. A Handler on the SDK looper drives the overall and per-strategy
 * timeouts. adStatus moves from Loading to Ready to Playing, and to Close or None on timeout or
 * teardown.
 */
package com.velrilio.sdk.adcontroller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.utils.Dips;
import com.czhj.sdk.common.utils.ViewUtil;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.FrequencyController;
import com.velrilio.sdk.strategy.LoadConfig;
import com.velrilio.sdk.strategy.PreloadStrategyLoader;
import com.velrilio.sdk.strategy.StrategyLoader;
import com.velrilio.sdk.strategy.StrategyManager;
import com.velrilio.sdk.strategy.StrategyValidator;
import com.velrilio.sdk.strategy.WMSdkConfig;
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

public class SplashAdController extends BaseAdController implements WMAdConnector {

    /**
     * Receives load, show, click and close callbacks. It may be null, so every use checks it
     * first, and attachActivity only replaces it when given a non-null listener.
     */
    private SplashAdListener adListener;

    /**
     * Built on the SDK looper in initHandler and carries every timeout message. Per-strategy
     * timeouts use the AdStrategy object itself as the message obj, which is what lets
     * removeMessages(2000, strategy) cancel exactly that strategy's timer.
     */
    private Handler handler;

    /**
     * Full-size layout added to the container or decor view by showInActivity or
     * buildSplashLayout. It starts INVISIBLE, becomes VISIBLE when the ad is shown, and is hidden
     * on close unless auto-hide is disabled. resetAndDestroy sets it back to null.
     */
    private RelativeLayout rootView;

    /**
     * Set only by buildSplashLayout, as the area above the white bottom bar. While it is non-null,
     * ads are shown into it instead of rootView.
     */
    private RelativeLayout adView;

    /**
     * When the value is not 1, buildSplashLayout adds the description line. In mode 1 the icon
     * shrinks from 80 dp to 60 dp.
     */
    private int titleLayoutMode; //1：没有描述，只显示图标和标题
    private TextView titleView;

    private TextView descView;

    private ImageView appIconView;

    /**
     * Read once from the request in the constructor. When true, close and teardown leave rootView
     * visible, unless this controller built the layout itself (hasCustomLayout).
     */
    private boolean disableAutoHide;

    /**
     * When true, showAd runs as soon as the load succeeds, and showInContainer returns at once. It
     * is reported as load_type "0" for true and "1" for false, and resetAndDestroy sets it back to
     * true.
     */
    private boolean autoShow = true;

    /**
     * Per-strategy load timeout in milliseconds. It is used only when the strategy's own
     * getLoadTimeout() is 0.
     */
    private long loadTimeout = 3000;

    /**
     * Host view for the ad. loadAdAndShow and showInContainer replace it only with a non-null
     * container, while showAdInContainer sets it even to null. showInActivity falls back to the
     * activity's decor view, and getActivity uses this view to find an activity when the base
     * class has none.
     */
    private ViewGroup adContainer;

    // 竞价结果监听
    private StrategyLoader.BidPriceListener bidPriceListener;

    /**
     * True when this controller placed rootView into the decor view by itself, either for the
     * title layout or because no container was given. It makes close and teardown hide rootView
     * even when disableAutoHide is set.
     */
    private boolean hasCustomLayout = false;

    /**
     * Copied onto every strategy the loader hands out. It is also passed as the isFirstAd argument
     * of onSplashAdFailToLoad.
     */
    private boolean forceShow = false;

    /**
     * A fresh random UUID for each strategy load. It is written into the request, each loading
     * strategy and every reported point, so all events of one load share it.
     */
    private String loadId = "";

    /**
     * Time in milliseconds at which the current result became ready, with 0 meaning there is
     * nothing to reuse. loadAdAndShow reuses a ready ad only while now minus this value is below
     * getReadyExpired(). With a value of 0 the difference is the whole epoch time, so the check
     * fails.
     */
    private long lastLoadTime;

    /**
     * Preload callback captured in adapterPreloadAd. Adapter results are sent to it while
     * isBackgroundLoad is false, and loadStrategies sets it back to null at the start of each
     * load.
     */
    private PreloadStrategyLoader.PreloadListener readyListener;

    /**
     * Static, so every controller shares one executor. A new one is created whenever the reference
     * is null, has been collected, or points to a shut-down executor.
     */
    private static WeakReference<ExecutorService> executorRef;

    public void setAdListener(SplashAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public Activity getActivity() {
        // Falls back to the activity that owns adContainer when none was set directly.
        Activity activity = super.getActivity();
        return activity == null ? ViewUtil.getActivityFromView(adContainer) : activity;
    }

    public void attachActivity(Activity activity, SplashAdListener listener) {
        // Rebinds the controller to a new activity. A null listener keeps the current one.
        setActivity(activity);
        if (listener != null) {
            adListener = listener;
        }
    }

    /**
     * The placement request, which supplies the placement id, user id, app title and description.
     * Each load writes its loadId into it.
     */
    private WMSplashAdRequest request;

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    /**
     * Collections are created here so that resetLoadState2 can clear them without null checks.
     * lastLoadTime starts at 0, so the first loadAdAndShow cannot take the reuse path.
     */
    public SplashAdController(Activity activity, WMSplashAdRequest windAdRequest, SplashAdListener splashAdListener) {
        setActivity(activity);
        request = windAdRequest;
        adListener = splashAdListener;
        disableAutoHide = request.isDisableAutoHideAd();
        // The handler runs on the SDK's own looper, so all timeout handling below executes on that
        // thread rather than necessarily on the main thread.
        Looper looper = WindMillAd.sharedAds().getTobidHandlerLooper();
        initHandler(looper);
        strategies = new ArrayList<>();
        adapterErrors = new HashMap<>();
        strategyMap = new HashMap<>();
        lastLoadTime = 0;
    }

    private void initHandler(Looper looper) {
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Whats 1000 and 1001 are both treated as the overall load timeout. Before
                    // failing, the handler tries to finish with a reusable strategy.
                    case 1000:
                    case 1001:
                        //动态总超时
                        WMLogUtil.e("----loadAd---动态总超时---超时阶段：" + timeoutStage + "  thread：" + Thread.currentThread() + " loadId：" + loadId);
                        // Copied before resetTimeout runs, so the failure report below carries the
                        // stage that was current when the timeout fired.
                        String errorStage = timeoutStage;
                        resetTimeout(handler);
                        // Passes the loader's state to dispatchStrategyResult before a reusable
                        // strategy is selected.
                        dispatchStrategyResult(strategyConfig);
                        // In reuse type 1, load type 1 starts a new adapter load, and load type 0
                        // delivers a successful preload. Other reuse types deliver a successful
                        // preload, or a non-preload adapter that already loaded. Any branch that
                        // does not return falls through to the timeout failure.
                        AdStrategy reuseAdStrategy = selectReusableStrategy();
                        if (reuseAdStrategy != null) {
                            reuseAdStrategy.setTimeoutFlag(1);
                            if (reuseAdStrategy.getReuseType() == 1) {
                                if (reuseAdStrategy.getReuseLoadType() == 1) {
                                    // adapterInitAndLoad returns true only on its C2C path where
                                    // the adapter already had a loaded ad. Any other outcome,
                                    // including a load that was merely started, continues to the
                                    // failure below.
                                    boolean isSucc = adapterInitAndLoad(reuseAdStrategy);
                                    if (isSucc) {
                                        return;
                                    }
                                } else if (reuseAdStrategy.getReuseLoadType() == 0 && reuseAdStrategy.isPreloadSuccess()) {
                                    adapterDidLoadAdSuccessAd(getAdapter(reuseAdStrategy), reuseAdStrategy);
                                    return;
                                }
                            } else {
                                if (reuseAdStrategy.isPreload()) {
                                    if (reuseAdStrategy.isPreloadSuccess()) {
                                        // Clears the waiting flag first, because
                                        // adapterDidLoadAdSuccessAd returns early for a preload
                                        // strategy that is still marked as waiting.
                                        reuseAdStrategy.setWaitingPreload(false);
                                        adapterDidLoadAdSuccessAd(getAdapter(reuseAdStrategy), reuseAdStrategy);
                                        return;
                                    }
                                } else {
                                    WMAdBaseAdapter adapter = getAdapter(reuseAdStrategy);
                                    if (adapter != null && adapter.isLoadSuccess()) {
                                        // Goes straight to onAdapterLoaded, skipping the
                                        // strategyMap bookkeeping in adapterDidLoadAdSuccessAd.
                                        onAdapterLoaded(adapter, reuseAdStrategy);
                                        return;
                                    }
                                }
                            }
                        }
                        // Close status makes later adapter success and failure callbacks stop at
                        // their Ready/Close checks, so no result arrives after the timeout
                        // failure.
                        adStatus = AdStatus.AdStatusClose;
                        if (strategyConfig != null) {
                            strategyConfig.finishLoad();
                        }

                        reportHbTimeoutLoss(request, strategies, loadId);
                        notifyLoadFailed(WindMillError.ERROR_LOAD_AD_TIME_OUT, request.getPlacementId(), null, errorStage);
                        break;
                    case 1003:
                        // Messages 1003 and 1004 pass arg1 to setFirstTimeout and setSecondTimeout
                        // on this same handler.
                        setFirstTimeout(handler, msg.arg1);
                        break;
                    case 1004:
                        setSecondTimeout(handler, msg.arg1);
                        break;
                    // Per-strategy timeout armed in startLoadAdapter, with msg.obj holding the
                    // strategy. It becomes a channel timeout failure with a null adapter. That
                    // error code is excluded from onAdSourceLoadFailed, so the source status
                    // listener is not told about the timeout here.
                    case 2000: {
                        try {
                            WMLogUtil.e("----loadAd--单层超时---" + loadId + Thread.currentThread());
                            Object o = msg.obj;
                            if (o instanceof AdStrategy) {
                                AdStrategy adStrategy = (AdStrategy) o;
                                WindMillError error = WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT;
                                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        };
    }

    private void loadStrategies() {
        // A new id for every load. It is written into the request now and into each strategy as it
        // starts loading.
        loadId = UUID.randomUUID().toString();
        request.setLoadId(loadId);
        // False marks the phase before onStrategyReady or onStrategyFailed, when adapter results
        // go to readyListener or bidPriceListener instead of the waterfall handling.
        isBackgroundLoad = false;
        readyListener = null;
        isAdLoaded = false;
        // The loader is created once per controller and reused by later loads. Its callbacks read
        // and write this controller's fields.
        if (strategyConfig == null) {
            strategyConfig = new StrategyLoader(SplashAdController.this, new StrategyLoader.StrategyCallback() {
                @Override
                public void onStrategyReady(List<AdStrategy> strategies, LoadConfig loadConfig) {
                    // Switches to the waterfall phase and drops the bidding listener. The
                    // strategies list is replaced by the loader's list, and later contains()
                    // checks use it to discard results from older loads.
                    isBackgroundLoad = true;
                    if (bidPriceListener != null) {
                        bidPriceListener = null;
                    }
                    SplashAdController.this.strategies = strategies;
                    waterfall = loadConfig;
                }

                @Override
                public void adapterPreloadAd(AdStrategy strategy, PreloadStrategyLoader.PreloadListener callback) {
                    // Keeps the preload callback so that results can be reported back to it.
                    // Strategies that need initialization go through the executor with task type
                    // 1; the others load at once as non-bidding.
                    readyListener = callback;
                    strategy.forceShow = forceShow;
                    WMLogUtil.i("----WMSController--adapterPreloadAd: " + isNeedInit2(strategy) + " " + strategy.getName());
                    if (isNeedInit2(strategy)) {
                        scheduleTimeout(1, strategy);
                    } else {
                        loadBidPrice(strategy, false);
                    }
                }

                @Override
                public void adapterLoadBiddingPrice(AdStrategy strategy, StrategyLoader.BidPriceListener listener) {
                    // Same as the preload path, but with task type 2. The load is flagged as
                    // bidding, so results go to the captured bid listener.
                    bidPriceListener = listener;
                    strategy.forceShow = forceShow;
                    WMLogUtil.i("----WMSController--adapterLoadBiddingPrice: " + isNeedInit2(strategy) + " " + strategy.getName());
                    if (isNeedInit2(strategy)) {
                        scheduleTimeout(2, strategy);
                    } else {
                        loadBidPrice(strategy, true);
                    }
                }

                @Override
                public Map<String, String> adapterLoadBiddingParameter(AdStrategy tobidAdStrategy) {
                    tobidAdStrategy.forceShow = forceShow;
                    WMLogUtil.i("----WMSController--adapterLoadBiddingParameter: " + isNeedInit2(tobidAdStrategy) + " " + tobidAdStrategy.getName());
                    return getWinBidInfo(tobidAdStrategy);
                }

                @Override
                public void onStrategyError(AdStrategy tobidAdStrategy, WindMillError error) {
                    // A loader-side error is fed into the normal failure path with no adapter.
                    adapterDidFailToLoadAd(null, tobidAdStrategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void adapterLoadPassFilter(AdStrategy tobidAdStrategy) {
                    tobidAdStrategy.forceShow = forceShow;
                    WMLogUtil.i("----WMSController--adapterLoadPassFilter: " + isNeedInit2(tobidAdStrategy) + " " + tobidAdStrategy.getName());
                    if (tobidAdStrategy.isPreload()) {
                        //预加载的策略，检查加载结果并回调
                        checkLoadStatus(tobidAdStrategy);
                    } else {
                        if (isNeedInit2(tobidAdStrategy)) {
                            scheduleTimeout(3, tobidAdStrategy);
                        } else {
                            adapterInitAndLoad(tobidAdStrategy);
                        }
                    }
                }

                @Override
                public void adapterLoadPassFilterBackup(AdStrategy tobidAdStrategy) {
                    tobidAdStrategy.forceShow = forceShow;
                    WMLogUtil.i("-------adapterLoadPassFilterBackup-" + tobidAdStrategy.getName());
                    if (tobidAdStrategy.isBackupLoad() || tobidAdStrategy.isPreload()) {
                        //预加载的策略，检查加载结果并回调
                        checkLoadStatus(tobidAdStrategy);
                    } else {
                        if (isNeedInit2(tobidAdStrategy)) {
                            scheduleTimeout(3, tobidAdStrategy);
                        } else {
                            adapterInitAndLoad(tobidAdStrategy);
                        }
                    }
                }

                @Override
                public void onStrategyFailed(WindMillError error, String placementId, List<AdStrategy> strategies) {
                    // Moves out of the pre-ready phase even on failure. When an ad has already
                    // loaded, the failure is not reported.
                    isBackgroundLoad = true;
                    if (bidPriceListener != null) {
                        bidPriceListener = null;
                    }
                    if (isAdLoaded) {
                        return;
                    }
                    splitByPrice(strategies, request);
                    notifyLoadFailed(error, request.getPlacementId(), null, null);
                }
            });
        }
        // Runs on every call, with the reused loader receiving the current request and this
        // controller's handler.
        strategyConfig.load(request, this, handler);
    }


    /**
     * Hands a load to the shared executor despite the method's name. The index values 1, 2 and 3
     * match the types executeLoadTask handles, and any exception while creating or submitting the
     * task is caught here.
     */
    private void scheduleTimeout(int index, final AdStrategy strategy) {
        try {
            if (executorRef == null || executorRef.get() == null || executorRef.get().isShutdown()) {
                executorRef = new WeakReference<>(createExecutor("tobid_splash"));
            }
            submitLoadTask(executorRef.get(), index, strategy, request);
        } catch (Exception e) {

        }
    }

    @Override
    public void executeLoadTask(int type, AdStrategy strategy) {
        if (type == 1) {
            loadBidPrice(strategy, false);
            return;
        }
        if (type == 2) {
            loadBidPrice(strategy, true);
            return;
        }
        if (type == 3) {
            adapterInitAndLoad(strategy);
        }
    }

    private void startLoadAdapter(final AdStrategy strategy, final WMAdBaseAdapter adapter) {
        // Removes any earlier timer for the same strategy so only one is pending. It then arms a
        // new one: with getLoadTimeout() equal to 0, the strategy fails with a channel timeout
        // after 3000 ms unless a result cancels it first.
        handler.removeMessages(2000, strategy);
        Message message = Message.obtain(handler, 2000, strategy);
        if (strategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(message, strategy.getLoadTimeout());
        } else {
            handler.sendMessageDelayed(message, loadTimeout);
        }
        AdapterPool.getInstance().add(adapter);
        WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
        // Marked as requested before the source listener hears of it, so AdInfo built here
        // reflects the request.
        strategy.setRequested(true);
        if (sourceStatusListener != null) {
            AdInfo adInfo = new AdInfo(strategy);
            adInfo.fillData(request);
            if (strategy.isC2C()) {
                // Strategies already started through loadBidPrice are in biddingStrategyIds and
                // have had their start callbacks. This skips sending them a second time.
                if (!biddingStrategyIds.contains(strategy.getStrategyId())) {
                    sourceStatusListener.onAdSourceBiddingStart(adInfo);
                    sourceStatusListener.onAdSourceLoadStart(adInfo);
                }
            } else {
                sourceStatusListener.onAdSourceLoadStart(adInfo);
            }
        }
        WMLogUtil.i("-----Adapter--loadInnerAd: " + Thread.currentThread().getName() + "  " + isLoadFinished);
        // Once the load has finished, the adapter is not asked to load, although the timeout above
        // is still armed.
        if (!isLoadFinished) {
            // Adapters that must load on the UI thread are posted there. In both branches
            // recordAdapterLoad runs only after loadInnerAd has been called.
            if (isNeedUILoadAd(strategy)) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(getLoadActivity(strategy.getChannelId()), adContainer, request, strategy, false);
                        recordAdapterLoad(strategy, adapter);
                    }
                });
                return;
            }
            adapter.loadInnerAd(getLoadActivity(strategy.getChannelId()), adContainer, request, strategy, false);
            recordAdapterLoad(strategy, adapter);
        }
    }

    /**
     * Creates the channel adapter for a strategy and starts its load. Any failure becomes
     * adapterDidFailToLoadAd so that the waterfall can move on: a missing class name, a null
     * adapter, a version check error or a thrown exception. It returns true only when a C2C
     * adapter already held a loaded ad.
     */
    private boolean adapterInitAndLoad(AdStrategy strategy) {
        WindMillError error;
        try {
            WMLogUtil.i("----adapterInitAndLoad--name--" + strategy.getName() + " isFailToOut: " + isLoadFinished + " isC2C: " + strategy.isC2C() + " " + Thread.currentThread());
            String className = AdapterNameResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(className)) {
                error = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                WMAdapterError lastError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                adapterDidFailToLoadAd(null, strategy, lastError);
                return false;
            }
            WMAdBaseAdapter adapter = initializeChannelAdapter(request, strategy, className, this);
            if (adapter != null) {
                WMAdapterError adapterError = checkAdapterVersion(adapter, strategy);
                if (adapterError != null) {
                    adapterDidFailToLoadAd(adapter, strategy, adapterError);
                    return false;
                }
                // Re-syncs the load id, because the adapter may be a reused instance created
                // during an earlier step.
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                reportLoadEvent(strategy);
                reportHbWin(request, strategy, loadId);
                if (strategy.isC2C()) {
                    // A C2C adapter that already loaded, for example during bidding, is reported
                    // as successful without loading again.
                    if (adapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getUnitId());
                        adapterDidLoadAdSuccessAd(adapter, strategy);
                        return true;
                    }
                    if (!isLoadFinished) {
                        WMLogUtil.i("----Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getUnitId() + " " + prepareHbStrategy(strategy));
                        // When prepareHbStrategy returns true, the adapter is not loaded again
                        // here.
                        if (!prepareHbStrategy(strategy)) {
                            startLoadAdapter(strategy, adapter);
                        }
                    }
                } else {
                    if (!isLoadFinished) {
                        startLoadAdapter(strategy, adapter);
                    }
                }
            } else {
                error = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                WMAdapterError lastError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                adapterDidFailToLoadAd(null, strategy, lastError);
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * Handles a preloaded strategy in one of three states. Success goes to the success path.
     * Failure goes to the failure path, with a synthetic adapter-load error if none was stored. A
     * preload still running is left alone.
     */
    private void checkLoadStatus(AdStrategy strategy) {
        if (strategy.isPreloadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isPreloadFailed()) {
            WMAdapterError error = strategy.getPreloadAdapterError();
            if (error == null) {
                error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }

    /**
     * Clears the previous load's strategies, loaded map, errors and freshness time before starting
     * a new strategy load with the request's user id.
     */
    private void resetLoadState2() {
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(request.getUserId());
        strategies.clear();
        strategyMap.clear();
        adapterErrors.clear();
        lastLoadTime = 0;
        loadStrategies();
    }

    /**
     * Entry point for loading. It reuses a ready result while it is still fresh, and otherwise
     * runs the load filter. Only WindFilterKeepGoing starts a new load; every other filter result
     * reports an error.
     */
    public void loadAdAndShow(ViewGroup container, boolean forceShow) {
        isLoadFinished = false;
        this.forceShow = forceShow;
        isHbFinished = false;
        // True only when the status is Ready and a loaded, unexpired strategy that passes
        // validation has a ready adapter.
        boolean isReady = resetLoadState();
        WMLogUtil.i("-----loadAdAndShow isReady " + resetLoadState());
        if (container != null) {
            this.adContainer = container;
        }
        // For example, with the ad ready at time 10000 and an expiry of 30000, calls up to time
        // 39999 reuse it. Any call after showAd has run sees lastLoadTime 0 and loads again.
        if (isReady && (System.currentTimeMillis() - lastLoadTime < WMSdkConfig.sharedInstance().getReadyExpired())) {
            recordPlacementRequest(request);
            // Callbacks and showAd run on the main thread. The call happens inline when already on
            // it, and is posted otherwise.
            if (WindMillAd.isMainUI()) {
                if (adListener != null) {
                    adListener.onSplashAdSuccessLoad(request.getPlacementId());
                }
                if (autoShow) {
                    showAd();
                }
            } else {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onSplashAdSuccessLoad(request.getPlacementId());
                        }
                        if (autoShow) {
                            showAd();
                        }
                    }
                });
            }
            return;
        }
        FilterResult filterResult = checkLoadFilter(forceShow, request);
        switch (filterResult) {
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifySplashError(WindMillError.ERROR_GDPR_DENIED, request.getPlacementId());
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");

                // An empty app id means the SDK was never initialized; otherwise initialization is
                // treated as having thrown.
                if (TextUtils.isEmpty(WindMillAd.mAppId)) {
                    notifySplashError(WindMillError.ERROR_NOT_INIT, request.getPlacementId());
                } else {
                    notifySplashError(WindMillError.ERROR_INIT_EXCEPTION, request.getPlacementId());
                }

                break;
            // Like the interval case below, notifySplashError reopens isLoadFinished for this code
            // and skips teardown.
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak " + request.getPlacementId());
                notifySplashError(WindMillError.ERROR_AD_LOAD_FAIL_LOADING, request.getPlacementId());
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval " + request.getPlacementId());
                notifySplashError(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL, request.getPlacementId());
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                // Parameter errors are reported with an empty placement id.
                notifySplashError(WindMillError.ERROR_AD_REQUEST, "");
                break;
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                resetLoadState2();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    /**
     * Creates the adapter and asks it for bidding parameters synchronously. A null map
     * additionally fires onAdSourceBiddingFailed. It returns null when no class name or adapter
     * exists, or when anything throws.
     */
    public Map<String, String> getWinBidInfo(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String className = AdapterNameResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(className)) {
                return null;
            }
            WMAdBaseAdapter adapter = initializeChannelAdapter(request, strategy, className, this);
            if (adapter != null) {
                request.setLoadId(loadId);
                strategy.setRequested(true);
                strategy.setLoadId(loadId);
                WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
                AdInfo adInfo = new AdInfo(strategy);
                adInfo.fillData(request);
                if (sourceStatusListener != null) {
                    sourceStatusListener.onAdSourceBiddingStart(adInfo);
                }
                // The adapter's loadBidding result is returned to the loader as-is, including
                // null.
                Map<String, String> bidInfo = adapter.loadBidding(getLoadActivity(strategy.getChannelId()), request, strategy);
                if (bidInfo == null && sourceStatusListener != null) {
                    sourceStatusListener.onAdSourceBiddingFailed(adInfo,
                            new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "adapterLoadBidToken is null"));
                }
                return bidInfo;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void loadStrategy() {
        // Delegates to StrategyManager, passing this controller along with the request.
        StrategyManager.getInstance().loadStrategy(request, this);
    }

    /**
     * Sends a bid-price load failure to the bidding listener, or to the preload listener when
     * isBidding is false. Nothing happens if that listener is null.
     */
    private void notifyBidLoadFailed(boolean isBidding, AdStrategy strategy, WMAdapterError error) {
        if (isBidding) {
            if (bidPriceListener != null) {
                bidPriceListener.onBidFailed(strategy, error);
            }
        } else {
            if (readyListener != null) {
                readyListener.onPreloadFailed(strategy, error, "ready");
            }
        }
    }

    /**
     * Starts a price-stage load. Unlike startLoadAdapter it arms no per-strategy timeout, and its
     * failures go to notifyBidLoadFailed rather than adapterDidFailToLoadAd. The strategy id is
     * added to biddingStrategyIds so a later startLoadAdapter skips repeating the start callbacks.
     */
    public void loadBidPrice(final AdStrategy strategy, final boolean isBidding) {
        WindMillError error;
        try {
            WMLogUtil.i("-----adapterLoadBidPrice--name: " + (strategy != null ? strategy.getName() : "name null") + ":" + isBidding);
            String className = AdapterNameResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(className)) {
                error = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                notifyBidLoadFailed(isBidding, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                return;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(request, strategy, className, this);
            if (adapter != null) {
                reportLoadEvent(strategy);
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                strategy.setRequested(true);
                biddingStrategyIds.add(strategy.getStrategyId());
                WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
                if (sourceStatusListener != null) {
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(request);
                    // Bidding start is sent only for bidding loads; load start is sent in both
                    // cases.
                    if (isBidding) {
                        sourceStatusListener.onAdSourceBiddingStart(adInfo);
                    }
                    sourceStatusListener.onAdSourceLoadStart(adInfo);
                }
                AdapterPool.getInstance().add(adapter);
                WMLogUtil.i("-----adapterLoadBidPrice  isNeedUILoadAd:" + isNeedUILoadAd(strategy) + " " + Thread.currentThread());
                if (isNeedUILoadAd(strategy)) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadInnerAd(getLoadActivity(strategy.getChannelId()), adContainer, request, strategy, isBidding);
                            recordAdapterLoad(strategy, adapter);
                        }
                    });
                    return;
                }
                adapter.loadInnerAd(getLoadActivity(strategy.getChannelId()), adContainer, request, strategy, isBidding);
                recordAdapterLoad(strategy, adapter);
                return;
            }
            error = WindMillError.ERROR_NOT_FOUND_ADAPTER;
            notifyBidLoadFailed(isBidding, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
        } catch (Throwable e) {
            notifyBidLoadFailed(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Shows the first ready strategy that getReadyStrategy finds. hasCustomLayout is reset so that
     * showInActivity decides it again for this show.
     */
    private void showAd() {
        try {
            hasCustomLayout = false;
            getReadyStrategy(new ReadyCallback() {
                @Override
                public void onReadyStrategy(WMAdBaseAdapter adapter, AdStrategy strategy) {
                    try {
                        // A branded title layout or the decor-view fallback covers the whole
                        // window, so the system UI is hidden first.
                        if (!TextUtils.isEmpty(request.getAppTitle())
                                || adContainer == null) {
                            hideSystemUi();
                        }

                        showInActivity();
                        if (rootView != null) {
                            rootView.setVisibility(View.VISIBLE);
                        }
                        // Resets the strategy and clears lastLoadTime so that a later
                        // loadAdAndShow cannot reuse this result.
                        strategy.reset();
                        lastLoadTime = 0;
                        reportAdEvent(null, "vopen", strategy);
                        // On the main thread, notifyWinResult makes the container visible before
                        // showing. The posted path calls showInnerAd without changing visibility.
                        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                            notifyWinResult(strategy, adapter);
                        } else {
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adView != null) {
                                        adapter.showInnerAd(getActivity(), adView, strategy);
                                    } else {
                                        adapter.showInnerAd(getActivity(), rootView, strategy);
                                    }
                                }
                            });
                        }
                        adStatus = AdStatus.AdStatusPlaying;
                    } catch (Exception e) {
                        // getWindAdError may return null, and then no show-error callback is sent.
                        WindMillError adError = WindMillError.getWindAdError(WindMillError.ERROR_AD_PLAY.getErrorCode());
                        if (adError != null) {
                            adError.setMessage(e.getMessage());
                            notifySplashShowError(adError, request.getPlacementId());
                        }
                    }
                }

                @Override
                public void onReadyError(WindMillError error) {
                    notifySplashShowError(error, request.getPlacementId());
                }
            });
        } catch (Exception e) {
            WMLogUtil.i("-------WMSplashAdController e " + e.getMessage());
        }
    }

    /**
     * Shows the ad in adView when the branded layout exists, and otherwise in rootView. Nothing
     * happens if neither exists. An exception becomes a show error only when a listener is set.
     */
    private void notifyWinResult(AdStrategy strategy, WMAdBaseAdapter adapter) {
        try {
            WMLogUtil.i("----------showInnerAd " + (adView != null));
            RelativeLayout container = adView;
            if (container == null) {
                container = rootView;
            }
            if (container != null) {
                container.setVisibility(View.VISIBLE);
                adapter.showInnerAd(getActivity(), container, strategy);
            }
        } catch (Exception e) {
            if (adListener != null) {
                notifySplashShowError(WindMillError.ERROR_AD_PLAY, request.getPlacementId());
            }
        }
    }

    @Override
    public List<AdInfo> getAdInfoList() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return null;
            }
            if (strategyMap != null && strategyMap.size() > 0) {
                ArrayList<AdInfo> infos = new ArrayList<>();
                for (Map.Entry<String, AdStrategy> strategyEntry : strategyMap.entrySet()) {
                    AdStrategy strategy = strategyEntry.getValue();
                    AdInfo info = new AdInfo(strategy);
                    info.fillData(request);
                    infos.add(info);
                }
                return infos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Despite its name, this only checks readiness; it does not reset state. It returns true when
     * some strategy is loaded, unexpired, passes validation for the current show scene and has a
     * ready adapter. When the status is Ready but no strategy qualifies, it reports a "ready"
     * error with the all-not-ready code.
     */
    public boolean resetLoadState() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            if (strategies != null) {
                for (AdStrategy strategy : strategies) {
                    ShowConfig mShowConfig = getRewardListener();
                    WindMillError windMillAdError = StrategyValidator.validate(strategy, mShowConfig != null ? mShowConfig.getScene() : null);
                    // 展示前策略已过期或校验未通过，不允许展示
                    if (strategyMap.containsValue(strategy) && !strategy.isExpired() && windMillAdError == null) {
                        WMAdBaseAdapter adapterObj = getAdapter(strategy);

                        if (adapterObj != null && adapterObj.isReady(strategy)) {
                            // Sets isHbFinished when a ready strategy is found.
                            isHbFinished = true;
                            return true;
                        }
                    }
                }
            }
            WindMillError target = WindMillError.ERROR_ALLAD_NOT_READY;
            reportErrorEvent(null, "ready", target.getErrorCode(), "", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 检验缓存是否也是可用的
     */
    public void getReadyStrategy(ReadyCallback readyCallback) {
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + adStatus);
            if (readyCallback != null) {
                readyCallback.onReadyError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        if (strategies.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (readyCallback != null) {
                readyCallback.onReadyError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }
        if (strategyMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (readyCallback != null) {
                readyCallback.onReadyError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        WindMillError target;
        WindMillError error = null;
        // Example: with strategies A and B both loaded, A expired and B ready, A reports a
        // network-expired play error and B is delivered. A strategy that fails validation is
        // skipped without a report.
        for (AdStrategy adStrategy : strategies) {
            ShowConfig mShowConfig = getRewardListener();
            error = StrategyValidator.validate(adStrategy, mShowConfig != null ? mShowConfig.getScene() : null);
            if (strategyMap.containsValue(adStrategy)) {
                if (!adStrategy.isExpired() && error == null) {//展示前策略已过期或校验未通过，不允许展示
                    WMAdBaseAdapter adapterObj = getAdapter(adStrategy);
                    if (adapterObj != null && adapterObj.isReady(adStrategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "getReadyStrategy isReady true " + adStrategy.getName() + " load Id " + loadId);
                        if (readyCallback != null) {
                            readyCallback.onReadyStrategy(adapterObj, adStrategy);
                            return;
                        }
                    } else {
                        target = WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY;
                        reportErrorEvent(adStrategy, "play", target.getErrorCode(), "", target.getMessage());
                    }
                } else if (error == null) {
                    target = WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                    reportErrorEvent(adStrategy, "play", target.getErrorCode(), "", target.getMessage());
                }
            }
        }
        if (readyCallback != null) {
            // error holds the validation result of the last strategy scanned, not the first
            // failure. When that strategy passed, the generic not-ready error is used instead.
            if (null != error) {
                readyCallback.onReadyError(error);
            } else {
                readyCallback.onReadyError(WindMillError.ERROR_AD_NOT_READY);
            }
        }
    }

    /**
     * Result of getReadyStrategy: either the adapter and strategy to show, or the reason nothing
     * can be shown.
     */
    public interface ReadyCallback {

        void onReadyError(WindMillError e);

        void onReadyStrategy(WMAdBaseAdapter adapter, AdStrategy strategy);
    }

    /**
     * Callbacks to the app. In onSplashAdFailToLoad, isFirstAd receives the controller's forceShow
     * value.
     */
    public interface SplashAdListener {
        void onSplashAdClicked(AdInfo adInfo);

        void onSplashAdFailToLoad(WindMillError error, String placementId, boolean isFirstAd);

        void onSplashAdFailToPresent(WindMillError error, String placementId);

        void onSplashAdSuccessLoad(String placementId);

        void onSplashAdSuccessPresent(AdInfo adInfo);

        void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd ad);
    }

    /**
     * Sends the "load" point. load_type is "0" for auto-show and "1" otherwise, and
     * execution_scene is "0" once strategies are ready and "1" before. Both consent options are
     * written inverted, as "0" when the user is adult and when personalization is enabled.
     */
    private void reportLoadEvent(final AdStrategy strategy) {
        PointReporter.report("load", request, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object jsonObject) {
                if (jsonObject instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) jsonObject;
                    point.setLoad_id(loadId);
                    point.setLoad_type(autoShow ? "0" : "1");
                    point.setExecution_scene(isBackgroundLoad ? "0" : "1");
                    point.setIs_out_sdk("1");
                    LoadConfig loadConfig = waterfall;
                    if (loadConfig != null) {
                        point.setLoad_model(String.valueOf(loadConfig.loadModel));
                        point.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    Map<String, String> options = new HashMap<>();
                    options.put("is_minor", ConsentManager.getInstance().isAdult() ? "0" : "1");
                    options.put("is_unpersonalized", ConsentManager.getInstance().isPersonalizedEnabled() ? "0" : "1");
                    options.put("active_id", ActiveIdManager.getInstance().getActiveId());
                    point.setOptions(options);
                }
            }
        });
    }

    /**
     * Sends a playback-related point with the strategy's price, currency coefficient and exchange
     * rate. The active id is added only for the "start" event. showAd passes a null adapter for
     * "vopen".
     */
    private void reportAdEvent(final WMAdBaseAdapter adapter, final String event, final AdStrategy strategy) {
        PointReporter.report(event, request, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object jsonObject) {
                if (jsonObject instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) jsonObject;
                    point.setLoad_id(loadId);
                    point.setEcpm(String.valueOf(strategy.getEcpm()));
                    point.setSub_category(String.valueOf(strategy.getSubCategory()));
                    point.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float rate = strategy.getExchangeRate();
                    if (rate != null) {
                        point.setExchange_rate(String.valueOf(rate));
                    }
                    if (waterfall != null) {
                        point.setLoad_model(String.valueOf(waterfall.loadModel));
                        point.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    if ("start".equals(event)) {
                        point.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    }
                    fillPlatformRequestId(adapter, point);
                }
            }
        });
    }

    /**
     * Sends an "error" point for a given state, such as "ready" or "play". It carries the load id
     * and which phase the load was in.
     */
    private void reportErrorEvent(final AdStrategy strategy, String state, int errorCode, String errorCode4Reporting, String msg) {
        PointReporter.reportError("error", state, request, strategy, strategyConfig, errorCode, errorCode4Reporting, msg, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object jsonObject) {
                if (jsonObject instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) jsonObject;
                    point.setLoad_id(loadId);
                    point.setExecution_scene(isBackgroundLoad ? "0" : "1");
                }
            }
        });
    }

    @Override
    public void adapterDidLoadAdReady(WMAdBaseAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] " + strategy.getEcpm());
            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
            if (sourceStatusListener != null) {
                boolean noBidResult = strategy.needStatusCallback();
                if (noBidResult && !strategy.isStatusCallbackSent()) {
                    strategy.setStatusCallbackSent(true);
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(request);
                    sourceStatusListener.onAdSourceLoadSuccess(adInfo);
                }
            }

            PointReporter.report("ready", request, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object jsonObject) {
                    if (jsonObject instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) jsonObject;
                        point.setLoad_id(loadId);
                        point.setExecution_scene(isBackgroundLoad ? "0" : "1");
                        if (waterfall != null) {
                            point.setLoad_model(String.valueOf(waterfall.loadModel));
                            point.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        fillPlatformRequestId(adapter, point);
                    }
                }
            });
            AdEventReporter.getInstance().report(0, request.getPlacementId(), strategy, getRequestId(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidStartPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
        createAdInfo(request, strategy);

        FrequencyController.getInstance().record(new FreEntity(strategy.getChannelId(), request.getPlacementId(), strategy.getUnitId()));
        sendTobidTracking("start", strategy, request);
        reportAdEvent(adapter, "start", strategy);
        AdEventReporter.getInstance().report(1, request.getPlacementId(), strategy, getRequestId(adapter));
        if (adListener != null) {
            adListener.onSplashAdSuccessPresent(adInfo);
        }
    }

    /**
     * Has no effect for splash ads.
     */
    @Override
    public void adapterDidPlayEndAd(WMAdBaseAdapter adapter, AdStrategy strategy) {

    }

    /**
     * Has no effect for splash ads.
     */
    @Override
    public void adapterDidAdClickDownload(WMAdBaseAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidAdClick(WMAdBaseAdapter adapter, final AdStrategy strategy) {
        updateAdInfo(request, strategy);
        PointReporter.report("click", request, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object jsonObject) {
                if (jsonObject instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) jsonObject;
                    point.setLoad_id(loadId);
                    point.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float rate = strategy.getExchangeRate();
                    if (rate != null) {
                        point.setExchange_rate(String.valueOf(rate));
                    }
                    point.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());

                    fillPlatformRequestId(adapter, point);
                }
            }
        });
        if (adListener != null) {
            adListener.onSplashAdClicked(adInfo);
        }
    }

    @Override
    public void adapterDidSkipAd(WMAdBaseAdapter adapter, final AdStrategy strategy) {
        PointReporter.report("skip", request, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object jsonObject) {
                if (jsonObject instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) jsonObject;
                    point.setLoad_id(loadId);
                    fillPlatformRequestId(adapter, point);
                }
            }
        });
    }

    @Override
    public void adapterDidCloseAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
        updateAdInfo(request, strategy);
        if (!disableAutoHide || hasCustomLayout) {
            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
        }
        if (adListener != null) {
            adListener.onSplashClosed(adInfo, adapter.getSplashEyeAd());
        }

        PointReporter.report("close", request, strategy, strategyConfig, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object jsonObject) {
                if (jsonObject instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) jsonObject;
                    point.setLoad_id(loadId);
                    point.getOptions().put("active_id", ActiveIdManager.getInstance().getActiveId());
                    fillPlatformRequestId(adapter, point);
                }
            }
        });
        resetAndDestroy(false, strategy);
    }

    @Override
    public void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {
        WindMillError adError = WindMillError.ERROR_AD_PLAY;
        adError.setMessage("{error_code: " + error.getErrorCode() + ", message: " + error.getMessage() + "}");
        reportErrorEvent(strategy, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());

        notifySplashShowError(adError, request.getPlacementId());
    }

    /**
     * Has no effect for splash ads.
     */
    @Override
    public void adapterDidRewardAd(WMAdBaseAdapter adapter, AdStrategy strategy, boolean isRewardSuccess) {

    }

    @Override
    public void adapterDidLoadAdSuccessAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        WMLogUtil.i("---adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + isBackgroundLoad);

        if (!isBackgroundLoad) {
            if (readyListener != null) {
                readyListener.onPreloadSuccess(strategy, adapter);
            }
        } else {
            // Strategies not in the current list belong to an older load and are ignored.
            if (strategies != null && !strategies.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
            handler.removeMessages(2000, strategy);
            strategy.setLoadSuccess(true);
            // A backup or preload success that was being waited on only clears its waiting flag
            // here and goes no further.
            if (strategy.isBackupLoad()) {
                if (strategy.isWaitingBackup()) {
                    strategy.setWaitingBackup(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onPreloadFinish(strategy);
                }
                if (strategy.isWaitingPreload()) {
                    strategy.setWaitingPreload(false);
                    return;
                }
            }
            if (adapter != null) {
                strategy.setReadyTime(adapter.getAdapterReadyTime());
            }
            if (strategyMap != null) {
                // A channel object is copied from the adapter only when the strategy has none. The
                // second argument comes from whether the channel is in sharedChannelIds.
                if (strategy.getChannelObject() == null && adapter != null) {
                    strategy.setChannelObject(adapter.getChannelObject(), AdStrategy.sharedChannelIds.contains(strategy.getChannelId()));
                }
                strategyMap.put(strategy.getStrategyId(), strategy);
            }
            if (isWhenSuccessReady(strategyConfig, strategy)) {
                onAdapterLoaded(adapter, strategy);
            }
        }
    }

    /**
     * Finishes a successful load. Low-price losses are reported and the loader is finished even
     * when a later check returns. The status check makes this run at most once: only a Loading
     * controller becomes Ready and notifies the listener.
     */
    public void onAdapterLoaded(WMAdBaseAdapter adapter, final AdStrategy strategy) {
        reportLowPriceLoss(request, strategies, strategy, loadId);

        if (strategyConfig != null) {
            strategyConfig.finishLoad();
        }

        if (adStatus == AdStatus.AdStatusReady || adStatus == AdStatus.AdStatusClose) {
            WMLogUtil.i("has send notify splashAd load success,F don't do again");
            return;
        }
        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.i("not do splashAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        resetTimeout(handler);
        // Starts the freshness window that loadAdAndShow checks before reusing this result.
        lastLoadTime = System.currentTimeMillis();
        notifyAdapterReady(adapter, strategy, loadId, request);
        if (adListener != null) {
            // The success callback, and showAd when auto-show is on, run on the main thread. An
            // exception there is reported as a load error.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adListener.onSplashAdSuccessLoad(request.getPlacementId());
                        if (autoShow) {
                            showAd();
                        }
                    } catch (Exception e) {
                        WindMillError adError = WindMillError.getWindAdError(WindMillError.ERROR_AD_PLAY.getErrorCode());
                        if (adError != null) {
                            adError.setMessage(e.getMessage());
                            notifySplashError(adError, request.getPlacementId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles a failed strategy. The adapter is removed from the pool first; null adapters come
     * from timeouts and loader errors. Before strategies are ready the failure goes to the bid or
     * preload listener. Afterwards it is recorded, and the waterfall either substitutes a ready
     * strategy, loads the next one, or reports no fill.
     */
    @Override
    public void adapterDidFailToLoadAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd: strategy = [" + strategy.getName() + "], error = [" + error + "]");

        try {
            AdapterPool.getInstance().remove(adapter);
        } catch (Exception e) {

        }

        if (!isBackgroundLoad) {
            if (strategy.isC2C()) {
                if (bidPriceListener != null) {
                    bidPriceListener.onBidFailed(strategy, error);
                }
            } else if (strategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onPreloadFailed(strategy, error, "ready");
                }
            }
            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
            if (sourceStatusListener != null) {//如果设置了状态监听器
                boolean noBidResult = strategy.needStatusCallback();
                if (noBidResult && !strategy.isStatusCallbackSent()) {
                    // Channel timeouts do not trigger onAdSourceLoadFailed and leave the sent flag
                    // unset. A later real result for that strategy can therefore still be
                    // reported.
                    if (error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                        strategy.setStatusCallbackSent(true);
                        AdInfo adInfo = new AdInfo(strategy);
                        adInfo.fillData(request);
                        sourceStatusListener.onAdSourceLoadFailed(adInfo, error);
                    }
                }
            }
        } else {
            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
            if (sourceStatusListener != null) {//如果设置了状态监听器
                boolean noBidResult = strategy.needStatusCallback();
                if (noBidResult && !strategy.isStatusCallbackSent()) {
                    if (error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                        strategy.setStatusCallbackSent(true);
                        AdInfo adInfo = new AdInfo(strategy);
                        adInfo.fillData(request);
                        sourceStatusListener.onAdSourceLoadFailed(adInfo, error);
                    }
                }
            }
            // The "ready" error point is skipped for a strategy already marked as preload-failed.
            if (!strategy.isPreloadFailed()) {
                reportErrorEvent(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            }
            if (strategies != null && !strategies.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }
            handler.removeMessages(2000, strategy);
            if (adStatus == AdStatus.AdStatusReady || adStatus == AdStatus.AdStatusClose) {
                WMLogUtil.i(WMLogUtil.TAG, "splash ad has ready or closed");
                return;
            }
            if (adStatus != AdStatus.AdStatusLoading) {
                WMLogUtil.i("not do splashAd load ad");
                return;
            }
            // Errors are keyed by "name-unitId", so two strategies with the same name and unit id
            // share one entry and count once below.
            adapterErrors.put(strategy.getName() + "-" + strategy.getUnitId(), error);
            strategy.setLoadFailed(true, error);

            if (strategy.isBackupLoad()) {
                if (strategy.isWaitingBackup()) {
                    strategy.setWaitingBackup(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onPreloadFinish(strategy);
                }
                if (strategy.isWaitingPreload()) {
                    strategy.setWaitingPreload(false);
                    return;
                }
            }

            // When another strategy is usable despite this failure, it is delivered through the
            // success path instead.
            AdStrategy tAdStrategy = getWhenFailReadyStrategy(strategyConfig, strategy);
            if (tAdStrategy != null) {
                WMAdBaseAdapter adapterObj = getAdapter(tAdStrategy);
                adapterDidLoadAdSuccessAd(adapterObj, tAdStrategy);
                return;
            }
            WMLogUtil.i(WMLogUtil.TAG, "loadErrorADStrategy: " + adapterErrors.size());
            // Example: with 3 strategies and 2 recorded errors, 2 < 3, so the loader tries the
            // next strategy. The third error makes the counts equal and ends the load with no
            // fill.
            if (adapterErrors.size() < strategies.size()) {
                if (strategyConfig != null) {
                    strategyConfig.loadNext(strategy);
                }
                return;
            }
            // Cancels every pending per-strategy timer, not just this strategy's.
            handler.removeMessages(2000);
            resetTimeout(handler);
            WindMillError cloneError = WindMillError.ERROR_AD_NO_FILL.copy();
            notifyLoadFailed(cloneError, request.getPlacementId(), strategy, null);
        }
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy strategy, String price) {
        // The price is stored as both price and bid price before the bidding listener is told. A
        // null strategy is ignored.
        if (strategy != null) {
            WMLogUtil.d("--Splash--PriceSuccess strategy " + strategy.getName() + " P:" + price + " " + strategy.getUnitId() + " " + (bidPriceListener != null));
            strategy.setPrice(price);
            strategy.setBidPrice(price);
            if (bidPriceListener != null) {
                bidPriceListener.onBidSuccess(strategy, price);
            }
        }
    }

    /**
     * Reports a load failure once per load, with isLoadFinished as the guard. The listener call is
     * posted through the SDK handler and is skipped when that handler is null.
     */
    private void notifySplashError(final WindMillError error, final String placementId) {
        WMLogUtil.e("onSplashError: " + error + " :placementId: " + placementId);
        if (!isLoadFinished) {
            isLoadFinished = true;
            if (WindMillAd.sharedAds().getHandler() != null) {
                WindMillAd.sharedAds().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onSplashAdFailToLoad(error, placementId, forceShow);
                        }
                    }
                });
            }

            // The loading-in-progress and interval errors reopen the guard and leave state
            // untouched, so a later loadAdAndShow can still proceed. Any other error clears
            // timeouts and tears the controller down.
            if (((error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode())
                    || (error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode()))) {
                isLoadFinished = false;
            } else {
                resetTimeout(handler);
                resetAndDestroy(false, null);
            }
        }
    }

    /**
     * Uses the same once-per-load guard as notifySplashError, but sends onSplashAdFailToPresent
     * and does no teardown.
     */
    private void notifySplashShowError(final WindMillError error, final String placementId) {
        WMLogUtil.e("onSplashShowError: " + error + " :placementId: " + placementId);
        if (!isLoadFinished) {
            isLoadFinished = true;
            if (WindMillAd.sharedAds().getHandler() != null) {
                WindMillAd.sharedAds().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFailToPresent(error, placementId);
                    }
                });
            }
        }
    }

    private void notifyFailToPresent(WindMillError error, String placementId) {
        if (adListener != null) {
            adListener.onSplashAdFailToPresent(error, placementId);
        }
    }

    /**
     * Reports the callback error with the loader's load info, when a loader exists, before
     * notifying. Exceptions from either step are caught.
     */
    private void notifyLoadFailed(WindMillError error, String placementId, AdStrategy strategy, String errorStage) {
        try {
            reportCallbackError(strategy, strategyConfig != null ? strategyConfig.getLoadInfo() : null, loadId, request, error, errorStage);
            notifySplashError(error, placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the controller to AdStatusNone with auto-show on and no container. Every strategy is
     * reset and its adapter removed from the pool and destroyed, and the loader is destroyed.
     * manager and the closing strategy are passed to reportDestroy.
     */
    public void resetAndDestroy(boolean manager, AdStrategy destroyAdStrategy) {
        lastLoadTime = 0;
        adStatus = AdStatus.AdStatusNone;
        adContainer = null;
        autoShow = true;

        if (!disableAutoHide || hasCustomLayout) {
            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
        }

        if (strategies != null) {
            for (AdStrategy strategy : strategies) {
                if (strategy != null) {
                    strategy.reset();
                    WMAdBaseAdapter adapter = getAdapter(strategy);
                    if (adapter != null) {
                        WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter destroy:" + adapter.getClass().getSimpleName());
                        AdapterPool.getInstance().remove(adapter);
                        adapter.destroy();
                    }
                }
            }
        }
        if (strategyConfig != null) {
            strategyConfig.destroy();
        }
        adView = null;
        rootView = null;
        adContainer = null;
        reportDestroy(manager, loadId, request, destroyAdStrategy);
        destroyAdapters();
    }

    /**
     * Shows an ad loaded with autoShow off. With autoShow on it does nothing, and a null container
     * keeps the current one.
     */
    public void showInContainer(ViewGroup container) {

        if (autoShow) {
            return;
        }

        if (container != null) {
            this.adContainer = container;
        }

        showAd();
    }

    /**
     * Sets the container, even to null, and builds the host layout. It does not show an ad.
     */
    public void showAdInContainer(ViewGroup container) {
        this.adContainer = container;
        showInActivity();
    }


    /**
     * Prepares the host view. When a title is set and an activity exists, it builds the branded
     * layout in the decor view. Otherwise it uses the given container, falling back to the decor
     * view, and adds an invisible full-size rootView. With neither an activity nor a container,
     * the listener gets a load failure.
     */
    private void showInActivity() {
        try {
            Activity activity = getActivity();
            if (!TextUtils.isEmpty(request.getAppTitle()) && activity != null) {
                ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
                buildSplashLayout(parent);
            } else {
                if (adContainer == null && activity != null) {
                    hasCustomLayout = true;
                    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                    adContainer = decorView;
                }
                if (adContainer != null) {
                    // Kept INVISIBLE until showAd or notifyWinResult makes it visible.
                    rootView = new RelativeLayout(adContainer.getContext());
                    rootView.setVisibility(View.INVISIBLE);
                    final int rootID = ClientMetadata.generateViewId();
                    rootView.setId(rootID);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    adContainer.addView(rootView, params);
                    adContainer.setVisibility(View.VISIBLE);
                } else {
                    // A copy is used so that the message does not change the shared ERROR_AD_PLAY
                    // value.
                    WindMillError adError = WindMillError.ERROR_AD_PLAY.copy();
                    adError.setMessage("can't find Activity or ad Container");
                    if (adListener != null) {
                        if (request != null) {
                            adListener.onSplashAdFailToLoad(adError, request.getPlacementId(), forceShow);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (adListener != null) {
                if (request != null) {
                    adListener.onSplashAdFailToLoad(WindMillError.ERROR_AD_PLAY, request.getPlacementId(), forceShow);
                }
            }
        }
    }

    /**
     * Hides the navigation bar in immersive mode and sets the window to full screen. It does
     * nothing without an activity.
     */
    private void hideSystemUi() {
        Activity activity = getActivity();
        if (null != activity) {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();

            winParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            win.setAttributes(winParams);
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * The parameter shadows the field and receives the decor view. It builds rootView with adView
     * filling the space above a white bar 100 dp tall. The bar centres the app icon with the
     * title, and the description when there is one, to its right.
     */
    private void buildSplashLayout(ViewGroup adContainer) {
        hasCustomLayout = true;
        Context context = adContainer.getContext();
        final Context appContext = context.getApplicationContext();

        // rootView is built with the application context, while the bottom bar and adView use the
        // decor view's context.
        rootView = new RelativeLayout(appContext);
        rootView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        adContainer.addView(rootView, params);

        RelativeLayout bottomView = new RelativeLayout(context);
        bottomView.setId(ClientMetadata.generateViewId());
        adView = new RelativeLayout(context);
        adView.setId(ClientMetadata.generateViewId());
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The ABOVE rule needs the bottom bar's id, which is why that id is generated before these
        // params are built.
        adParams.addRule(RelativeLayout.ABOVE, bottomView.getId());
        bottomView.setBackgroundColor(Color.WHITE);
        float appIconSize = 80;

        WMSplashAdRequest request = this.request;
        if (TextUtils.isEmpty(request.getAppDesc())) {
            titleLayoutMode = 1;
            // Without a description the icon is 60 dp instead of 80 dp, and mode 1 makes the
            // description line be skipped.
            appIconSize = 60;
        }

        RelativeLayout centerLayout = new RelativeLayout(appContext);
        addAppIconView(centerLayout, appIconSize);

        LinearLayout titleLayout = new LinearLayout(appContext);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        addTitleView(titleLayout, request.getAppTitle());

        // The same 10 dp gap is used as the title column's left margin and the description's top
        // margin.
        int leftDistance = Dips.asIntPixels(10, context);
        if (titleLayoutMode != 1) {
            addDescView(titleLayout, request.getAppDesc(), leftDistance);
        }
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleParams.leftMargin = leftDistance;
        titleParams.addRule(RelativeLayout.RIGHT_OF, appIconView.getId());
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL, appIconView.getId());
        centerLayout.addView(titleLayout, titleParams);

        // The centred row is exactly as tall as the icon, for example 80 dp converted to pixels
        // when a description is present.
        int iconHeight = Dips.dipsToIntPixels(appIconSize, context);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iconHeight);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomView.addView(centerLayout, centerParams);


        rootView.addView(adView, adParams);

        int bottomHeight = Dips.dipsToIntPixels(100, context);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomHeight);

        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootView.addView(bottomView, bottomParams);
    }

    /**
     * Loads the host application's launcher icon through the package manager.
     */
    private Drawable loadAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * Adds the app icon as a square of appIconSize dp, converted to pixels with the activity's
     * metrics and centred vertically. The image is set only when the package manager returns an
     * icon.
     */
    private void addAppIconView(RelativeLayout parent, float appIconSize) {
        appIconView = new ImageView(WindMillAd.sharedAds().getContext());
        final int iconViewId = ClientMetadata.generateViewId();
        appIconView.setId(iconViewId);
        appIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable logoDrawable = loadAppIcon(WindMillAd.sharedAds().getContext());
        if (logoDrawable != null) {
            appIconView.setImageDrawable(logoDrawable);
        }
        int sizeOfAppIconView = Dips.dipsToIntPixels(appIconSize, getActivity());

        RelativeLayout.LayoutParams appIconViewParams = new RelativeLayout.LayoutParams(sizeOfAppIconView, sizeOfAppIconView);
        appIconViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        parent.addView(appIconView, appIconViewParams);
    }

    /**
     * Adds the title as a single line of 25 sp text, at most 10 ems wide and truncated with an
     * ellipsis at the end. Font padding is removed so the title sits tight against the
     * description.
     */
    private void addTitleView(LinearLayout parent, String appTitle) {
        titleView = new TextView(WindMillAd.sharedAds().getContext());
        titleView.setText(appTitle);
        final int titleID = ClientMetadata.generateViewId();
        titleView.setId(titleID);
        titleView.setGravity(Gravity.CENTER);
        int titleColor = Color.parseColor("#535353");
        titleView.setTextColor(titleColor);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        titleView.setMaxEms(10);

        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();
        titleView.setPadding(0, 0, 0, 0);
        titleView.setIncludeFontPadding(false);

        RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(titleView, titleViewParams);
    }

    /**
     * Adds the description as a single line of 15 sp grey text, at most 20 ems wide and ellipsized
     * at the end. It sits leftDistance pixels below the title.
     */
    private void addDescView(LinearLayout parent, String appDesc, int leftDistance) {
        descView = new TextView(WindMillAd.sharedAds().getContext());
        descView.setText(appDesc);
        descView.setGravity(Gravity.CENTER);
        int descViewColor = Color.parseColor("#aaaaaa");
        descView.setTextColor(descViewColor);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        descView.setMaxEms(20);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setSingleLine();
        descView.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams descViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        descViewParams.topMargin = leftDistance;

        descViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(descView, descViewParams);
    }

}
