/*
 * Runs one placement's ad load cycle. checkLoadFilter gates each request using per-placement
 * counters. initializeChannelAdapter builds channel adapters by reflection and caches them, and
 * the notify methods tell each strategy's adapter, or its s2s URL, whether it won or lost. The
 * shared state is the ordered strategies list, the group in waterfall, the loader in
 * strategyConfig, the adapter map, and the priced and unpriced buckets that splitByPrice fills.
 * After a winner, notifyAdapterReady runs the win, higher-bidder, loss and strategy-loss passes in
 * that order; after a failure, reportCallbackError runs the strategy-loss and no-winner passes.
 * Two-stage load timeouts are posted as Handler messages 1000 and 1001.
 */
package com.velrilio.sdk.adcontroller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.track.AdTracker;
import com.czhj.sdk.common.track.BaseMacroCommon;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.AutoAdLoadListener;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMBidUtil;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.StrategyWaterFall;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWMTrack;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.S2sResultSender;
import com.velrilio.sdk.strategy.StrategyGroup;
import com.velrilio.sdk.strategy.StrategyLoader;
import com.velrilio.sdk.strategy.WMSdkConfig;
import com.velrilio.sdk.utils.AdapterNameResolver;
import com.velrilio.sdk.utils.EncodeUtil;
import com.velrilio.sdk.utils.MUtil;
import com.velrilio.sdk.utils.PointReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses drive the load; this class holds the per-load state and the notification logic. The
 * hooks isFiltered, onStrategyStart, onAdapterError, isAutoLoadEnabled and prepareHbStrategy do
 * nothing or return false by default. Listener, activity and filter references are held weakly, so
 * their getters return null once the referents are collected, and callers must check for that.
 */
public abstract class BaseAdController {

    /**
     * Supplies the AdInfo entries that notifyWinResult copies and sorts by eCPM to find the
     * runner-up. Every entry's eCPM must parse as a number, or that sort throws.
     */
    public abstract List<AdInfo> getAdInfoList();

    /**
     * Static, so counters outlive any single controller and are shared by all of them. Keyed by
     * placement id. Entries are created only in checkLoadFilter and are never removed in this
     * class.
     */
    private static HashMap<String, LoadCounter> placementCounters = new HashMap<>();
    /**
     * Filter statistics for one placement. reportAggregateStrategy sends the counts, and then
     * resetLoadState calls reset, so each report covers the requests since the previous one. reset
     * also stamps lastResetTime, which starts the interval window that checkLoadFilter enforces.
     */
    public static class LoadCounter {
        public int loadCount = 0; // 该placement的总请求次数
        public int gdprCount = 0; // 被GDPR拦截的次数
        public int loadingCount = 0; // 请求重复拦截
        public int initCount = 0; // 未init拦截
        public int intervalCount = 0; // 时间间隔拦截
        /**
         * Stays 0 until the first reset. Because 0 plus any interval shorter than the current
         * epoch time is already in the past, the first load of a placement always passes the
         * interval check.
         */
        public long lastResetTime = 0;
        
        public void reset() {
            loadCount = 0;
            gdprCount = 0;
            loadingCount = 0;
            initCount = 0;
            intervalCount = 0;
            lastResetTime = System.currentTimeMillis();
        }
    }
    /**
     * setFirstTimeout refuses to arm while this is "1", and setSecondTimeout refuses while it is
     * "2"; resetTimeout returns it to "-1". The value is passed to reportCallbackError, which puts
     * it in timer_stage for load-timeout errors.
     */
    protected String timeoutStage = "-1";//标记总超时阶段，1：第一阶段已设置，2：第二阶段已设置
    /**
     * Set by setFirstTimeout and zeroed by resetTimeout. setSecondTimeout subtracts it from the
     * current time to get how long stage one has run, and does not arm stage two while it is 0.
     */
    protected long loadStartTime;//加载开始时间
    /**
     * Only WindFilterKeepGoing lets a load continue. checkLoadFilter reports the matching error
     * point before it returns any other value.
     */
    public enum FilterResult {
        WindFilterInit,//sdk init
        WindFilterParameter,//广告位id为空 参数异常
        WindFilterAdCount,//信息流广告加载数量问题
        WindFilterGdpr,//gdpr
        WindFilterKeepGoing,//不拦截，继续走
        WindFilterLoadingBreak,//loading时候 重复拦截
        WindFilterLoadInterval//限制开关
    }
    /**
     * Instance field, so it counts only empty-placement requests seen by this controller.
     * checkLoadFilter adds it to the next valid placement's loadCount but does not zero it.
     * resetLoadState zeroes it, after reportAggregateStrategy has sent it as pldempty_filters.
     */
    private int filterCount = 0;//占位广告位是空 过滤一次+1
    /**
     * If this is null when dispatchStrategyResult runs, it is taken from
     * strategyConfig.getGroup(). Its notifyEnabled flag gates all win and loss notification in
     * notifyAdapterReady and reportCallbackError. Its waiting strategies are added to most of the
     * loss and runner-up lists below.
     */
    public StrategyGroup waterfall;
    protected StrategyLoader strategyConfig;
    /**
     * checkLoadFilter rejects a new load with WindFilterLoadingBreak while this is
     * AdStatusLoading. This class only reads the field and never changes it.
     */
    public AdStatus adStatus = AdStatus.AdStatusNone;//广告的状态
    private WMAdSourceStatusListener sourceStatusListener;

    //缓存已初始化的adapter对象，线程安全
    private final ConcurrentHashMap<String, WMAdBaseAdapter> adapterMap = new ConcurrentHashMap<>();
    public Map<String,AdStrategy> strategyMap;
    /**
     * Ordered list of candidate strategies. Several notify paths read index 0 and index 1 as the
     * first and fallback strategies, and the winner's position decides which later entries count
     * as lower bids. notifyStrategyLoss removes every priced and unpriced strategy it handles from
     * this list.
     */
    public  List<AdStrategy> strategies;
    /**
     * Set true by notifyAdapterReady before it sends any notification; this class never resets it.
     */
    public boolean isAdLoaded = false;
    public boolean isLoadFinished = false;
    public AdInfo adInfo;
    public LoadCounter currentCounter;//当前该流程经过的计数器
    /**
     * Read by getErrorJson. If it is null there, the exception is caught and an empty string is
     * returned.
     */
    public Map<String, WMAdapterError> adapterErrors;
    //避免重复拿同一条策略去加载
    protected HashSet<String> loadedIds = new HashSet<>();

    public boolean isBidding = false;

    public AutoAdLoadListener autoLoadListener;

    /**
     * When true, dispatchStrategyResult does nothing, and reportError records execution_scene "0"
     * instead of "1".
     */
    public boolean isBackgroundLoad = false;

    protected WindMillAdRequest adRequest;

    /**
     * splitByPrice puts strategies whose eCPM truncates to 0 or less here. notifyLossResults and
     * notifyStrategyLoss send them no-ad notifications. notifyStrategyLoss then removes them from
     * strategies and empties this list.
     */
    public List<AdStrategy> noPriceStrategies = new ArrayList<>();
    /**
     * Holds strategies with a positive integer eCPM from splitByPrice, merged with the loader's
     * bid strategies in notifyStrategyLoss, which reports their losses and then clears the list.
     * splitByPrice only appends, so entries carry over until a notifyStrategyLoss runs.
     */
    private List<AdStrategy> pricedStrategies = new ArrayList<>();
    /**
     * Keys have the form platform_appId_loadId and are added when an adapter that supports
     * repeated init reports onInit. Once the key for the current load is present, checkInitStatus
     * no longer resets init status for that platform and app id.
     */
    private final Set<String> initIds = new HashSet<>();

    /**
     * Held weakly, so the controller does not keep the activity, listeners or filter alive.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<AdControllerListener> adListenerRef;
    private WeakReference<ShowConfig> rewardListenerRef;
    private WeakReference<ActivityFilter> activityFilterRef;

    /**
     * Created on first use by postToMainThread, and used only when the SDK supplies no handler of
     * its own.
     */
    private Handler mainHandler;

    /**
     * notifyAdapterReady sets this to true and sets prepareStrategy to the ready strategy.
     * notifyStrategyBidResult acts only once this is true. notifyBidWinLoss uses it to decide
     * whether strategies[1] or strategies[0] is quoted to a losing channel 16 strategy.
     */
    protected boolean isHbFinished = false;
    protected AdStrategy prepareStrategy;

    //胜出价格靠前排序
    public static int compareValues(int first, int second) {
        // Inverted comparison, so the larger value sorts first: a smaller first value returns 1.
        // For eCPMs 300 and 500, compareValues(300, 500) returns 1, so 500 is placed before 300.
        if (first < second) {
            return 1;
        }
        if (first == second) {
            return 0;
        }
        return -1;
    }

    /**
     * Hook for selectReusableStrategy: any strategy for which a subclass returns true is skipped
     * when picking an adapter to reuse. Here nothing is filtered.
     */
    public boolean isFiltered(AdStrategy strategy) {
        return false;
    }

    public WMAdSourceStatusListener getSourceStatusListener() {
        return sourceStatusListener;
    }

    /**
     * Hook that submitLoadTask runs on an executor thread. Any exception it throws is swallowed
     * there.
     */
    public void onStrategyStart(int strategyPos, AdStrategy strategy) {
    }

    /**
     * Returns false on every path. Its only effect is to reset an hb-type-1 strategy that reports
     * needsReset, and only when the loader's group has bidding enabled.
     */
    public boolean prepareHbStrategy(AdStrategy strategy) {
        if (strategy.getHbType() == 1 && strategyConfig != null && strategyConfig.getGroup() != null && strategyConfig.getGroup().biddingEnabled) {
            if (strategy.needsReset()) {
                strategy.reset();
                return false;
            }
        }
        return false;
    }

    /**
     * True only for the channel ids listed here; false for null or any other id.
     */
    public boolean isSdkChannel(AdStrategy strategy){
        if (strategy == null) return false;
        int chId = strategy.getChannelId();
        return  chId == 19 || chId == 22 || chId == 35 || chId==16 ||chId==21||chId==27||chId==1;
    }

    /**
     * Ignores a null or empty id. After removal, the next initializeChannelAdapter call for that
     * key finds no cached adapter and builds a new one.
     */
    public void removeInitFailAdapter(String plId) {
        if (adapterMap != null && !TextUtils.isEmpty(plId)) {
            WMLogUtil.d(WMLogUtil.TAG,"clearInitFailAdapter:" + plId);
            adapterMap.remove(plId);
        }
    }

    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * adapterMap is keyed by AdStrategy.getAdapterKey(). initializeChannelAdapter fills it and
     * destroyAdapters empties it. The result is null for a null strategy or an unknown key, so
     * callers below check it before use.
     */
    public WMAdBaseAdapter getAdapter(AdStrategy strategy) {
        if (strategy == null || adapterMap == null) return null;

        return adapterMap.get(strategy.getAdapterKey());
    }

    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
    }

    public boolean isAutoLoadEnabled() {
        return false;
    }

    /**
     * Only increments a counter that checkLoadFilter has already created. For an unknown
     * placement, currentCounter becomes null and nothing is counted.
     */
    public void recordPlacementRequest(WindMillAdRequest request) {
        if (request != null) {
            currentCounter = placementCounters.get(request.getPlacementId());
            if (currentCounter != null) {
                currentCounter.loadCount++;
            }
        }
    }

    /**
     * Always replaces adInfo. refreshAdInfo, by contrast, keeps an existing one and only merges
     * the network option.
     */
    public void updateAdInfo(WindMillAdRequest adRequest, AdStrategy strategy) {
        adInfo = new AdInfo(strategy);
        adInfo.fillData(adRequest);
    }

    public void setSourceStatusListener(WMAdSourceStatusListener sourceStatusListener) {
        this.sourceStatusListener = sourceStatusListener;
    }

    /**
     * Sends the winner's s2s win URL and marks the strategy resultNotified. Nothing is sent when
     * the strategy has no hb response.
     */
    public void sendWinReport(WindMillAdRequest adRequest, AdStrategy winStrategy) {
        Map<String, Object> winInfoMap = getWinBidInfo(winStrategy);
        if (winStrategy.getHbResponse() != null) {

            // For a channel 16 winner, the URL's __HIGHEST_LOSS_PRICE__ macro is filled with a
            // price chosen from the win info map below. For other channels, the URL is sent as
            // stored.
            String winUrl = winStrategy.getHbResponse().getWinUrl();
            //渠道16胜出时替换最高亏价
            if (16 == winStrategy.getChannelId()) {
                int clickReportPrice = 0;
                int lossPrice = 0;
                try {
                    // Values come from getWinBidInfo and are parsed as double, then truncated, so
                    // "300.7" becomes 300. A missing waterfall key throws here; the outer catch
                    // swallows it, and the macro is then filled with the encoded value of 0.
                    int ecpm = (int)Double.parseDouble(winInfoMap.get("waterfall_ecpm").toString());
                    int channelId = (int)Double.parseDouble(winInfoMap.get("waterfall_channel").toString());

                    // Worked case: waterfall_ecpm 300 from channel 5 and bidding_ecpm 450 from
                    // channel 7. The price is 300 after this step, then 450 with channel 7 after
                    // the next check, because the higher of the two priced sources wins.
                    if(ecpm > 0 && ecpm != 0){
                        clickReportPrice = ecpm;
                        channelId = (int)Double.parseDouble(winInfoMap.get("waterfall_channel").toString());
                    }
                    int bidding_ecpm = 0;
                    if(winInfoMap.containsKey("bidding_ecpm")){
                        bidding_ecpm = (int)Double.parseDouble(winInfoMap.get("bidding_ecpm").toString());
                    }
                    if(clickReportPrice < bidding_ecpm && bidding_ecpm != 0){
                        clickReportPrice = bidding_ecpm;
                        channelId = (int)Double.parseDouble(winInfoMap.get("bidding_channel").toString());

                    }
                    // The winner's own price is used only when neither the waterfall price nor the
                    // bidding price is positive. If those keys are missing, the inner catch leaves
                    // the price at 0.
                    if(clickReportPrice == 0){
                        try {
                            clickReportPrice = (int)Double.parseDouble(winInfoMap.get("winner_ecpm").toString());
                            channelId = (int)Double.parseDouble(winInfoMap.get("winner_channel").toString());
                        } catch (Exception ignore) {}
                    }

                    // The winner's bid floor, when present, acts as a minimum in the next step.
                    if(winInfoMap.containsKey(WMBidUtil.WINNER_BIDFLOOR)){
                        lossPrice = (int)Double.parseDouble(winInfoMap.get(WMBidUtil.WINNER_BIDFLOOR).toString());
                    }

                    // A floor above the chosen price replaces it without any discount: a floor of
                    // 500 against 450 gives 500. Otherwise, a nonzero price from a channel other
                    // than 16 is scaled by MUtil.getRandom95() percent with integer division; a
                    // return of 95 turns 450 into 427.
                    if(lossPrice > clickReportPrice){
                        clickReportPrice = lossPrice;
                    } else if(clickReportPrice != 0 && channelId != 16){
                        //二价
                        try {
                            clickReportPrice = MUtil.getRandom95() * clickReportPrice / 100;
                        } catch (Exception ignore) {}
                    }

                } catch (Exception ignore){}

                // The price is encoded by EncodeUtil before it is substituted; other macros in the
                // URL are left unchanged.
                winUrl = winUrl.replace("__HIGHEST_LOSS_PRICE__", "" + EncodeUtil.getEncodePrice(clickReportPrice + ""));
            }

            // Set before sending. notifyBidWinLoss checks this flag and then skips sending its own
            // win notification to this adapter.
            winStrategy.resultNotified = true;
            WMLogUtil.i("----------s2sWinSendUrl winUrl: " + winStrategy.getPlacementId() + " " + winUrl);
            S2sResultSender.send(winUrl, "win", winStrategy, adRequest);
            // Clearing the stored URL means a repeat call passes an empty URL rather than sending
            // the original again.
            winStrategy.getHbResponse().setWinUrl("");

        }
    }
    /**
     * Called at the end of reportAggregateStrategy. Through the counter's new lastResetTime, the
     * interval filter in checkLoadFilter then measures from that report.
     */
    private void resetLoadState() {
        filterCount = 0; // 重置占位id
        loadedIds.clear();
        if (currentCounter != null) {
            currentCounter.reset();
        }
    }

    /**
     * Reads request_id from the adapter's extra options. Returns an empty string when there is no
     * adapter, no map or no such key, or when the adapter throws.
     */
    public String getRequestId(WMAdBaseAdapter winAdapter) {
        if (winAdapter != null) {
            try {
                Map<String, Object> extraData = winAdapter.getExtraOption();
                if (extraData != null) {
                    Object requestId = extraData.get("request_id");
                    if (requestId != null) {
                        return String.valueOf(requestId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }
    /**
     * A null activity is ignored and the previous reference is kept. The listener setters below,
     * by contrast, clear their reference on null.
     */
    public void setActivity(Activity activity) {
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    //顶部activity如果被拦截 返回null
    public Activity getTopActivity(int weight) {
        // weight is passed unchanged to the filter. With no filter set, or one that has already
        // been collected, the stored activity is returned.
        if (activityFilterRef != null) {
            ActivityFilter filter = activityFilterRef.get();
            if (filter != null && filter.shouldIntercept(weight)) {
                return null;
            }
        }
        return getActivity();
    }
    public void setActivityFilter(ActivityFilter filter) {
        if (filter != null) {
            activityFilterRef = new WeakReference<>(filter);
        } else {
            activityFilterRef = null;
        }
    }

    public void setAdListener(AdControllerListener adListener) {
        if (adListener != null) {
            adListenerRef = new WeakReference<>(adListener);
        } else {
            adListenerRef = null;
        }
    }

    public void setRewardListener(ShowConfig rewardListener) {
        if (rewardListener != null) {
            rewardListenerRef = new WeakReference<>(rewardListener);
        } else {
            rewardListenerRef = null;
        }
    }
    public AdControllerListener getAdListener() {
        if (adListenerRef != null) {
            return adListenerRef.get();
        }
        return null;
    }
    public ShowConfig getRewardListener() {
        if (rewardListenerRef != null) {
            return rewardListenerRef.get();
        }
        return null;
    }
    /**
     * Returns null when the adapter is new enough; otherwise returns an adapter error built from
     * the matching WindMillError. Custom adapters are checked against a single global minimum
     * through getBaseOnToBidCustomVersion. Other adapters are checked against a per-channel
     * minimum, so adapter version 3 against a minimum of 4 fails.
     */
    public WMAdapterError checkAdapterVersion(WMAdBaseAdapter mCurrentAdapter, AdStrategy strategy) {
        if(strategy.isCustomAdapter()){
            if (mCurrentAdapter.getBaseOnToBidCustomVersion() < AdapterNameResolver.getMinCustomVersion()) {
                WMLogUtil.e(strategy.getChannelName() + "custom adapter version is error!");
                WindMillError error = WindMillError.ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR;
                return new WMAdapterError(error.getErrorCode(),error.getMessage());
            }
        }else{
            if (mCurrentAdapter.getAdapterVersion() < AdapterNameResolver.getMinAdapterVersion(strategy.getChannelId())) {
                WMLogUtil.e(strategy.getChannelName() + "adapter version is error!");
                WindMillError error = WindMillError.ERROR_AD_ADAPTER_VERSION_ERROR;
                return new WMAdapterError(error.getErrorCode(),error.getMessage());
            }
        }
        return null;
    }
    /**
     * With no strategy given, the first current strategy is used for the destroy point.
     * call_source is "1" for the winning adapter and "0" otherwise. Reporting errors are printed
     * and swallowed.
     */
    public void reportDestroy(boolean isWinAdapter, String loadId,
                              WindMillAdRequest adRequest, AdStrategy strategy) {
        try {
            if (strategy == null) {
                if (strategies != null && strategies.size() > 0) {//如果有策略的优先拿策略
                    strategy = strategies.get(0);
                }
            }

            PointReporter.report("destroy", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object data) {
                    if (data instanceof PointEntityWind) {
                        PointEntityWind entity = (PointEntityWind) data;
                        entity.setLoad_id(loadId);
                        entity.setCall_source(isWinAdapter ? "1" : "0");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No core threads and a SynchronousQueue: each submit hands the task to an idle thread or
     * starts a new one, up to 40. A 41st concurrent task is rejected under the default abort
     * policy, which submitLoadTask catches. Idle threads end after 60 seconds, and all threads
     * carry the same threadName.
     */
    public ExecutorService createExecutor(final String threadName) {
        return new ThreadPoolExecutor(0,40,60L,TimeUnit.SECONDS,new SynchronousQueue<Runnable>(),
                runnable -> new Thread(runnable,threadName)
        );
    }

    /**
     * Sorts strategies into the priced or unpriced list by eCPM truncated to int, so "0.5" counts
     * as unpriced. An eCPM that fails to parse aborts the loop and leaves the remaining strategies
     * in neither list. Both lists are appended to and never cleared here.
     */
    public void splitByPrice(List<AdStrategy> strategys, WindMillAdRequest adRequest) {
        if (strategys != null) {
            try {
                for (int i = 0; i < strategys.size(); i++) {
                    AdStrategy strategy = strategys.get(i);
                    if (!TextUtils.isEmpty(strategy.getEcpm()) && ((int)Double.parseDouble(strategy.getEcpm())) > 0) {
                        pricedStrategies.add(strategy);
                    } else {
                        noPriceStrategies.add(strategy);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Submits onStrategyStart for one strategy to the given executor. The Future is not kept, so
     * the returned string is never read here. The hook is skipped when adRequest is null or marked
     * isLoadToOut, and its exceptions are swallowed. A rejected submit, such as a 41st concurrent
     * task on an executor from createExecutor, is logged and dropped.
     */
    public void submitLoadTask(ExecutorService mSingleThreadPool, int strategyPos, AdStrategy strategy, WindMillAdRequest adRequest) {

        if (mSingleThreadPool != null) {
            try {

                mSingleThreadPool.submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        try {

                            if (adRequest != null && !adRequest.isLoadToOut) {
                                onStrategyStart(strategyPos, strategy);
                            }
                        } catch (Exception ignored) {
                        }

                        return "完成FutureTask " + strategy.getChannelName();

                    }
                });
            } catch (Throwable e) {
                WMLogUtil.e("------initThreadPoolAndRun e: " + e);
            }

        }
    }

    /**
     * Sends loss results once a winner is known. The losers are hb-type-1 strategies placed after
     * the winner with a strictly lower price, all waiting strategies, and every strategy when
     * there is no winner. Each hb-type-1 strategy is handled at most once through lossReported.
     * Unpriced strategies then get a no-ad notification.
     */
    public void notifyLossResults(WindMillAdRequest adRequest,
                           List<AdStrategy> strategies,
                           AdStrategy winStrategy,
                           String loadId) {
        List<AdStrategy> higherBidList = new ArrayList<>();
        if (strategies != null && strategies.size() > 0) {
            // A winner that is not in the list adds no lower bidders from this loop.
            int startPos = strategies.indexOf(winStrategy);
            if (startPos != -1) {
                //胜者后面价格更低的hb策略
                for (int i = startPos + 1; i < strategies.size(); i++) {
                    AdStrategy lossStrategy = strategies.get(i);
                    String aStr = lossStrategy.getPrice();
                    String bStr = winStrategy.getPrice();
                    boolean isLowBid = false;
                    try {
                        // A price that fails to parse is printed and treated as not lower, so that
                        // strategy is left out. For a winner priced "500", a later hb strategy at
                        // "320" is added, but one at "500" is not.
                        if (Double.parseDouble(aStr) < Double.parseDouble(bStr)) {
                            isLowBid = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //hb类型更低价添加
                    if (lossStrategy.getHbType() == 1 && isLowBid) {
                        higherBidList.add(lossStrategy);
                    }
                }
            }
        }
        if (waterfall != null && waterfall.getWaitingStrategies() != null) {
            higherBidList.addAll(waterfall.getWaitingStrategies());
        }
        if (winStrategy == null) {
            higherBidList.addAll(strategies);
        }
        if (higherBidList.size() > 0) {
            for (int i = 0; i < higherBidList.size(); i++) {
                AdStrategy higherStrategy = higherBidList.get(i);
                // lossReported is set before anything is sent, so even if sending fails, this
                // method, notifyStrategyLoss and reportHbTimeoutLoss all skip the strategy
                // afterwards.
                if (higherStrategy.getHbType() == 1 && !higherStrategy.lossReported) {
                    higherStrategy.lossReported = true;
                    // A strategy without its own load id takes the current one, so its loss report
                    // matches this load.
                    if(TextUtils.isEmpty(higherStrategy.getLoadId())){
                        higherStrategy.setLoadId(loadId);
                    }
                    // S2s path, used only when there is a winner on a different placement. A loser
                    // on the winner's own placement, a missing winner, or a non-s2s strategy goes
                    // to the else branch.
                    if (higherStrategy.isS2sBid() && winStrategy != null && !higherStrategy.getPlacementId().equals(winStrategy.getPlacementId())) {
                        if (higherStrategy.getHbResponse() != null) {
                            String loseUrl = higherStrategy.getHbResponse().getLossUrl();
                            if (!TextUtils.isEmpty(loseUrl)) {
                                // For a channel 16 loser, __AUCTION_PRICE__ gets the encoded
                                // winner eCPM when the winner is also channel 16. Otherwise it
                                // gets MUtil.getRandom() percent of that eCPM with integer
                                // division, so 90 percent of 800 is 720. Losers on other channels
                                // get the winner's eCPM string unencoded.
                                if(16 == higherStrategy.getChannelId()){
                                    if(winStrategy.getChannelId() == 16){
                                        loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                                    }else{
                                        try {
                                            int clickReportPrice = MUtil.getRandom() * ((int)Double.parseDouble(winStrategy.getEcpm())) / 100;//随机 最高亏价
                                            loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(clickReportPrice + ""));
                                        } catch (Exception ignore) {

                                        }

                                    }

                                }else{
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", winStrategy.getEcpm());
                                }
                            }
                            // Passed to a channel 16 adapter, whose getS2sResultUrl returns the
                            // URL to use and may replace the one built above.
                            HashMap<String, Object> biddingInfo = new HashMap<>();
                            biddingInfo.put(WMBidUtil.ECPM, winStrategy.getEcpm());
                            biddingInfo.put(WMBidUtil.WINNER_CHANNEL, winStrategy.getChannelId()+"");
                            if(higherStrategy.getChannelId() == 16){
                                if(getAdapter(higherStrategy) != null){
                                    loseUrl = getAdapter(higherStrategy).getS2sResultUrl(false,loseUrl,biddingInfo);
                                }
                            }
                            // An empty URL is not sent. Instead, a channel 16 loser whose adapter
                            // exists but is not ready gets gdtNoadNotify with the bidding info,
                            // its ids, its bid extras and sBidType "1". sBidType is always "1"
                            // here because this branch handles only s2s bids.
                            if (!TextUtils.isEmpty(loseUrl)) {
                                S2sResultSender.send(loseUrl, "lose", higherStrategy, adRequest);
                                higherStrategy.getHbResponse().setLossUrl("");
                            } else {
                    
                                if (getAdapter(higherStrategy) != null
                                        && !getAdapter(higherStrategy).isReady()) {
                                    
                                    if (16 == higherStrategy.getChannelId()) {
                                        HashMap<String, Object> dataMap = new HashMap<>();
                                        dataMap.putAll(biddingInfo);
                                        dataMap.put("placementId", higherStrategy.getPlacementId());
                                        dataMap.put("loadId", higherStrategy.getLoadId());
                                        dataMap.putAll(higherStrategy.getBidExtras());
                                        if (higherStrategy.isS2sBid()) {
                                            dataMap.put("sBidType","1");
                                        }
                                        getAdapter(higherStrategy).gdtNoadNotify(higherStrategy.noAdData, dataMap);
                                    }
                                }
                            }
                        }
                    } else {
                        // Unlike the s2s branch above, this path sends the loss URL without
                        // checking whether it is empty.
                        if (higherStrategy.getHbResponse() != null) {
                            String loseUrl = higherStrategy.getHbResponse().getLossUrl();
                            if (!TextUtils.isEmpty(loseUrl)) {
                                if(16 == higherStrategy.getChannelId()){
                                    if(winStrategy != null && winStrategy.getChannelId() == 16){
                                        loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                                    }else{
                                        try {
                                            // With no winner, a price of 0 is encoded.
                                            int clickReportPrice = winStrategy != null ? MUtil.getRandom() * ((int)Double.parseDouble(winStrategy.getEcpm())) / 100 : 0;//随机 最高亏价
                                            loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(clickReportPrice + ""));
                                        } catch (Exception ignore) {

                                        }

                                    }

                                }else{
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", winStrategy.getEcpm());
                                }
                            }

                            // Without a winner, the winner channel is sent as "0" and the loser's
                            // own eCPM is used as ECPM.
                            HashMap<String, Object> biddingInfo = new HashMap<>();
                            if(winStrategy != null){
                                biddingInfo.put(WMBidUtil.WINNER_CHANNEL, winStrategy.getChannelId()+"");
                                biddingInfo.put(WMBidUtil.ECPM, winStrategy.getEcpm());

                            }else{
                                biddingInfo.put(WMBidUtil.WINNER_CHANNEL, "0");
                                biddingInfo.put(WMBidUtil.ECPM, higherStrategy.getEcpm());
                            }
                            if(higherStrategy.getChannelId() == 16){
                                if(getAdapter(higherStrategy)!= null){
                                    loseUrl = getAdapter(higherStrategy).getS2sResultUrl(false,loseUrl,biddingInfo);
                                }
                            }

                            S2sResultSender.send(loseUrl, "lose", higherStrategy, adRequest);
                            higherStrategy.getHbResponse().setLossUrl("");

                        }
                    }
                }
            }
        }

        // Each unpriced strategy gets a no-ad notification once. lossReported is set even when no
        // adapter exists, so such strategies are not retried.
        if (noPriceStrategies != null && noPriceStrategies.size() > 0) {
            for (int i = 0; i < noPriceStrategies.size(); i++) {
                AdStrategy noPriceStrategy = noPriceStrategies.get(i);
                // 该策略没有被调用
                if (!noPriceStrategy.lossReported) {
                    noPriceStrategy.lossReported = true;
                    WMAdBaseAdapter adBaseAdapter = getAdapter(noPriceStrategy);
                    // Loss info is built with the winner and no second strategy; a null winner is
                    // passed through unchanged.
                    Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, null, noPriceStrategy);
                    lossInfo.put("placementId", noPriceStrategy.getPlacementId());
                    lossInfo.put("loadId", noPriceStrategy.getLoadId());
                    lossInfo.putAll(noPriceStrategy.getBidExtras());
                    if (adBaseAdapter != null) {
                        adBaseAdapter.gdtNoadNotify(noPriceStrategy.noAdData, (HashMap<String, Object>) lossInfo);
                    }
                }

            }
        }
    }

    /**
     * Reports a callback_error point for a failed load. Unless the group disables notifications,
     * it then sends loss results for the priced and unpriced strategies and the no-winner bidding
     * failures. notifyStrategyLoss runs first and removes the strategies it handled from
     * strategies, so notifyBidResultFail sees only the ones left.
     */
    public void reportCallbackError(AdStrategy strategy, Waterfall waterfall,
                                    String loadId, WindMillAdRequest adRequest, WindMillError error, String timeoutStage) {
        PointReporter.report("callback_error", "ready", adRequest, strategy, strategyConfig,
                error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraCallback() {
                    @Override
                    public void onAddExtra(Object data) {
                        if (data instanceof PointEntityWind) {
                            PointEntityWind entity = (PointEntityWind) data;
                            entity.setLoad_id(loadId);
                            // timer_stage is added only for the load-timeout error, and only when
                            // a stage was passed in.
                            if (error == WindMillError.ERROR_LOAD_AD_TIME_OUT && !TextUtils.isEmpty(timeoutStage)) {
                                entity.getOptions().put("timer_stage",timeoutStage);
                            }
                            // Falls back to the loader's bid type when the point has none.
                            if (TextUtils.isEmpty(entity.getSdk_operation_bid_type())) {
                                StrategyLoader wf = strategyConfig;
                                if (wf != null) {
                                    entity.setSdk_operation_bid_type(String.valueOf(wf.getBidType()));
                                }
                            }
                            // Group, rule and experiment fields come from the strategy when there
                            // is one, otherwise from the raw waterfall. The ab flag and experiment
                            // ids are set only when the waterfall carries a strategy_waterfall.
                            if(strategy!=null){
                                entity.setGroup_id(String.valueOf(strategy.getGroupId()));
                                entity.setRule_id(strategy.getRuleId());
                                entity.setAb_test(String.valueOf(strategy.getAbTest()));
                                entity.setTraffic_weight(String.valueOf(strategy.getTrafficWeight()));
                                entity.setExperiment_id(String.valueOf(strategy.getExperimentId()));
                                entity.setSub_experiment_id(String.valueOf(strategy.getSubExperimentId()));
                                // The template type is reported only for ad type 5.
                                if (strategy.getAdType() == 5) {
                                    entity.setTemplate_type(String.valueOf(strategy.getTemplateType()));
                                }
                            }else if(waterfall!=null){
                                entity.setGroup_id(waterfall.strategy_id);
                                entity.setRule_id(waterfall.rule_id);
                                StrategyWaterFall sw=(waterfall.strategy_waterfall);
                                if(sw!=null){
                                    entity.setAb_test(String.valueOf(sw.ab_flag));
                                    entity.setExperiment_id(String.valueOf(waterfall.strategy_waterfall.experiment_id));
                                    entity.setSub_experiment_id(String.valueOf(waterfall.strategy_waterfall.sub_experiment_id));

                                }
                            }
                        }

                    }
                });
        // With notifications disabled, the error is still reported, but no loss results are sent
        // and the price lists are not cleared.
        if (this.waterfall != null && !this.waterfall.notifyEnabled) {
            return;
        }

        WMLogUtil.i("--------logCallBackError:");
        notifyStrategyLoss(adRequest, strategy, loadId);
        notifyBidResultFail();

    }
    /**
     * Fires the group's tracking URLs for one event and strategy. Each URL gets its own AdTracker
     * with one retry, macros for event, third-party app id, channel, placement, hb type and eCPM,
     * and an ext-info JSON that reportTrackingResult parses back. Nothing is sent without a group,
     * tracking URLs or a strategy; a null adRequest throws and is printed.
     */
    public void sendTobidTracking(String event, AdStrategy strategy, WindMillAdRequest adRequest) {
        try {
            if (waterfall != null && waterfall.trackingUrls != null && strategy != null) {
                if (waterfall.trackingUrls.size() > 0) {
                    for (int i = 0; i < waterfall.trackingUrls.size(); i++) {
                        String url = waterfall.trackingUrls.get(i);
                        // The request's load id becomes the tracker's request id, which
                        // reportTrackingResult reports as load_id.
                        final AdTracker adTracker = new AdTracker(AdTracker.MessageType.TOBID_TRACKING_URL, url, event, adRequest.getLoadId());
                        adTracker.setRetryNum(1);
                        // The ids travel in this JSON because reportTrackingResult is static and
                        // receives only the tracker.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("aggr_appid", strategy.getAppId());
                        jsonObject.put("aggr_channel_id", strategy.getChannelId());
                        jsonObject.put("aggr_placement_id", strategy.getPlacementId());
                        jsonObject.put("ad_type", String.valueOf(adRequest.getAdType()));
                        jsonObject.put("placement_id", adRequest.getPlacementId());
                        adTracker.setExtInfo(jsonObject.toString());
                        final BaseMacroCommon macroCommon = new BaseMacroCommon();
                        macroCommon.addMarcoKey("_EVENT_", event);
                        macroCommon.addMarcoKey("_THIRDAPPID_", strategy.getAppId());
                        macroCommon.addMarcoKey("_THIRDCHANNEL_", String.valueOf(strategy.getChannelId()));
                        macroCommon.addMarcoKey("_AGGRPLACEMENTID_", strategy.getPlacementId());
                        macroCommon.addMarcoKey("_HB_", String.valueOf(strategy.getHbType()));
                        macroCommon.addMarcoKey("_ECPM_", strategy.getEcpm());
                        TrackManager.sendTracking(adTracker, macroCommon, true, true, new TrackManager.Listener() {
                            @Override
                            public void onErrorResponse(AdTracker adTracker, VolleyError volleyError) {
                                WMLogUtil.d(WMLogUtil.TAG,"------------trackingEvent------------onErrorResponse------------");
                                reportTrackingResult(adTracker, 0, volleyError != null ? volleyError.networkResponse : null);
                            }
                            @Override
                            public void onSuccess(AdTracker adTracker, NetworkResponse networkResponse) {
                                WMLogUtil.d(WMLogUtil.TAG,"----trackingEvent----onSuccess------");
                                reportTrackingResult(adTracker, 1, networkResponse);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Turns a tracking outcome into a WMTrack point: result is 1 on success and 0 on error, and
     * the HTTP code is included only when a response exists. Trackers without ext info are
     * skipped. A malformed ext info leaves the id fields empty but is still reported. Any failure
     * while building or committing the point is printed and swallowed.
     */
    public static void reportTrackingResult(AdTracker adTracker, int result, NetworkResponse networkResponse) {
        if (adTracker != null) {
            try {
                String extInfo = adTracker.getExtInfo();
                if (!TextUtils.isEmpty(extInfo)) {
                    String aggr_channel_id = "", aggr_placement_id = "", aggr_appid = "", placement_id = "", ad_type = "";
                    try {
                        JSONObject jsonObject = new JSONObject(extInfo);
                        aggr_appid = jsonObject.optString("aggr_appid");
                        aggr_channel_id = jsonObject.optString("aggr_channel_id");
                        aggr_placement_id = jsonObject.optString("aggr_placement_id");
                        ad_type = jsonObject.optString("ad_type");
                        placement_id = jsonObject.optString("placement_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PointEntityWMTrack pointEntityTracking = PointEntityWMTrack.WindTracking(
                            adTracker.getEvent(),
                            "613",
                            placement_id,
                            ad_type);
                    pointEntityTracking.setLoad_id(adTracker.getRequest_id());
                    pointEntityTracking.setIs_success(String.valueOf(result));
                    pointEntityTracking.setAggr_channel_id(aggr_channel_id);
                    pointEntityTracking.setAggr_appid(aggr_appid);
                    pointEntityTracking.setAggr_placement_id(aggr_placement_id);
                    pointEntityTracking.setPlacement_id(placement_id);
                    if (networkResponse != null) {
                        pointEntityTracking.setHttp_code(String.valueOf(networkResponse.statusCode));
                    }
                    HashMap<String, String> options = new HashMap<>();
                    options.put("tracking_url", adTracker.getUrl());
                    options.put("event", adTracker.getEvent());
                    pointEntityTracking.setOptions(options);
                    pointEntityTracking.commit();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same lookup as getRequestId, but reads trans_id from the reward extra options. Returns an
     * empty string when it is absent or on error.
     */
    public String getRewardTransId(WMAdBaseAdapter winAdapter) {
        //增加自定义参数透出
        if (winAdapter != null) {
            try {
                Map<String, Object> winExtData = winAdapter.getRewardExtraOption();
                if (winExtData != null) {
                    Object transId = winExtData.get("trans_id");
                    if (transId != null) {
                        return String.valueOf(transId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Copies the adapter's request_id into the point's platform_request_id option, creating the
     * options map when the point has none. Does nothing when the id is missing.
     */
    public void fillPlatformRequestId(WMAdBaseAdapter adBaseAdapter, PointEntityWind adLoadPointData) {

        if (adBaseAdapter != null && adLoadPointData != null) {
            try {
                Map<String, Object> extData = adBaseAdapter.getExtraOption();
                if (extData != null) {
                    Object requestId = extData.get("request_id");
                    if (requestId != null) {
                        Map<String, String> option = adLoadPointData.getOptions();
                        if (option != null) {
                            option.put("platform_request_id", String.valueOf(requestId));
                        } else {
                            HashMap<String, String> optionMap = new HashMap<>();
                            optionMap.put("platform_request_id", String.valueOf(requestId));
                            adLoadPointData.setOptions(optionMap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether a successful strategy may be shown now or must wait for higher-priced cached
     * strategies. Only cache-ready-enabled cached strategies priced above it count, scanned in
     * cache order: failed ones are skipped, the first ready one allows showing, and the first
     * pending one forbids it. With cache [A 500 pending, B 400 ready] and success at 300, the
     * result is false; if A has failed, it is true.
     */
    public boolean isWhenSuccessReady(StrategyLoader strategyLoader, AdStrategy successStrategy) {
        boolean canReady = true;
        try {
            ArrayList<AdStrategy> whenSuccessCanReadyList = new ArrayList<>();
            if (strategyLoader != null) {
                List<AdStrategy> cachedStrategies = strategyLoader.getCacheStrategies();
                // If the success strategy is not in the cache list, or there is no loader, the
                // list stays empty and the result is true.
                if (cachedStrategies != null && cachedStrategies.contains(successStrategy)) {
                    for (int i = 0; i < cachedStrategies.size(); i++) {
                        AdStrategy cachedStrategy = cachedStrategies.get(i);
                        if (cachedStrategy.isCacheReadyEnabled()
                                && Double.parseDouble(cachedStrategy.getPrice()) > Double.parseDouble(successStrategy.getPrice())) {
                            whenSuccessCanReadyList.add(cachedStrategy);
                        }
                    }
                }
            }
            if (whenSuccessCanReadyList.size() > 0) {
                for (int i = 0; i < whenSuccessCanReadyList.size(); i++) {
                    AdStrategy strategy = whenSuccessCanReadyList.get(i);
                    if (strategy.isFailed()) {
                        continue;
                    } else if (strategy.isReady()) {
                        break;
                    } else {
                        canReady = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Only the price comparison can throw, and it runs before canReady can change, so an
            // unparseable price gives true.
            e.printStackTrace();
        }
        WMLogUtil.i("-----isWhenSuccessCanReadyToOut----" + canReady);
        return canReady;
    }

    /**
     * Returns the first ready strategy in the loader's cache list, but only when the failed
     * strategy has cache-ready enabled and is itself in that list; otherwise null. The scan does
     * not exclude the failed strategy, so it is returned if it reports ready. A null failStrategy
     * throws, is caught, and gives null.
     */
    public AdStrategy getWhenFailReadyStrategy(StrategyLoader strategyLoader, AdStrategy failStrategy) {
        ArrayList<AdStrategy> whenFailCanReadyList = new ArrayList<>();
        AdStrategy whenFailReadyStrategy = null;
        try {
            if (failStrategy.isCacheReadyEnabled()) {
                List<AdStrategy> downgradedStrategies;
                if (strategyLoader != null) {
                    downgradedStrategies = strategyLoader.getCacheStrategies();
                    if (downgradedStrategies != null && downgradedStrategies.contains(failStrategy)) {
                        for (int i = 0; i < downgradedStrategies.size(); i++) {
                            AdStrategy cachedStrategy = downgradedStrategies.get(i);
                            if (cachedStrategy.isReady()) {
                                whenFailCanReadyList.add(cachedStrategy);
                            }
                        }
                    }
                }
                if (whenFailCanReadyList.size() > 0) {
                    whenFailReadyStrategy = whenFailCanReadyList.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WMLogUtil.i("-----isWhenFailCanReadyToOut---" + whenFailReadyStrategy);
        return whenFailReadyStrategy;

    }

    /**
     * Reports the request_aggre_strategy point with this placement's filter counts, then resets
     * them through resetLoadState. load_count adds 1 for the current request, so a loadCount of 4
     * is sent as 5. currentCounter must be set; checkLoadFilter sets it once the placement id is
     * non-empty.
     */
    public void reportAggregateStrategy(WindMillAdRequest adRequest, String strategyStage) {
        PointReporter.report("request_aggre_strategy", adRequest, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) data;

                    entity.setLoad_count(String.valueOf(currentCounter.loadCount + 1));
                    entity.setLoading_filters(String.valueOf(currentCounter.loadingCount));
                    entity.setGdpr_filters(String.valueOf(currentCounter.gdprCount));
                    entity.setInterval_filters(String.valueOf(currentCounter.intervalCount));
                    entity.setPldempty_filters(String.valueOf(filterCount));
                    entity.setInit_filters(String.valueOf(currentCounter.initCount));
                    entity.setLoad_id(adRequest.getLoadId());
                    entity.setIs_enter_sdk("1");
                    // Request options are serialized only for ad type 1; the feed count is sent
                    // only for ad type 5.
                    if (adRequest.getAdType() == 1) {
                        entity.getOptions().put("request_options", entity.toJsonString(adRequest.getOptions()));
                    }
                    if (!TextUtils.isEmpty(strategyStage)) {
                        entity.setStrategy_stage(strategyStage);
                    }
                    if (adRequest.getAdType() == 5) {
                        entity.setFeed_cnt(String.valueOf(adRequest.getAdCount()));
                    }
                    try {
                        if (AdEventReporter.getInstance().getCustomInfo() != null) {
                            String customInfo = JSONSerializer.Serialize(AdEventReporter.getInstance().getCustomInfo());
                            if (!TextUtils.isEmpty(customInfo)) {
                                entity.setCustom_info(customInfo);
                            }
                        }
                        // Placement-level custom info comes from the loaded strategy config when
                        // there is one; otherwise from the reporter's store for this placement id.
                        final String placementId = adRequest.getPlacementId();
                        Map posPushData = null;
                        StrategyLoader sdk = getStrategy();
                        if (sdk != null) {
                            posPushData = sdk.getCustomInfo();
                        } else if (!TextUtils.isEmpty(placementId)) {
                            posPushData = AdEventReporter.getInstance().getPlacementCustomInfo(placementId);
                        }
                        if (posPushData != null) {
                            String posPushStr = JSONSerializer.Serialize(posPushData);
                            entity.setAd_position_custom_info(posPushStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Resetting right after the report call means the next report counts only later requests,
        // and the interval window restarts.
        resetLoadState();
    }

    /**
     * Error point for a filtered load, which has no strategy. execution_scene marks a background
     * load as "0".
     */
    private void reportError(WindMillAdRequest adRequest, WindMillError error) {
        PointReporter.report("error", "load", adRequest, null, strategyConfig, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    PointEntityWind entity = (PointEntityWind) data;
                    entity.setExecution_scene(isBackgroundLoad ? "0" : "1");
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and the first hit returns: empty placement, SDK not initialized,
     * GDPR denied, load interval, already loading, then ad count for ad type 5. Each of the four
     * middle checks adds 1 to loadCount and to its own counter; the parameter and ad-count checks
     * touch no counter. Every rejection reports an error point first.
     */
    public FilterResult checkLoadFilter(boolean bReadyClean, WindMillAdRequest adRequest) {
        if (adRequest == null || TextUtils.isEmpty(adRequest.getPlacementId())) {//广告id为空filter+1
            filterCount++;
            reportError(adRequest, WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
            return FilterResult.WindFilterParameter;
        }
        // Creates the placement's counter on first use. This is the only place counters are added,
        // which recordPlacementRequest depends on.
        currentCounter = placementCounters.get(adRequest.getPlacementId());
        if (currentCounter == null) {
            currentCounter = new LoadCounter();
            placementCounters.put(adRequest.getPlacementId(), currentCounter);
        }

        // 之前被过滤的空广告位次数累计到本次placementId
        if (filterCount > 0) {
            // Two earlier empty-placement requests make filterCount 2, so this placement's
            // loadCount grows by 2. filterCount stays at 2 until resetLoadState, and every call in
            // between adds it.
            currentCounter.loadCount += filterCount;
        }

        if (!WindMillAd.sharedAds().isInit()) {
            currentCounter.initCount++;
            currentCounter.loadCount++;
            // With an empty WindMillAd.mAppId the error is NOT_INIT; otherwise it is
            // INIT_EXCEPTION.
            if (TextUtils.isEmpty(WindMillAd.mAppId)) {
                reportError(adRequest, WindMillError.ERROR_NOT_INIT);
            } else {
                reportError(adRequest, WindMillError.ERROR_INIT_EXCEPTION);

            }
            return FilterResult.WindFilterInit;
        }
        if(!GdprHelper.isAllowed()){
            currentCounter.gdprCount++;
            currentCounter.loadCount++;
            reportError(adRequest, WindMillError.ERROR_GDPR_DENIED);
            return FilterResult.WindFilterGdpr;
        }
        //默认间隔时间
        final long interval = WMSdkConfig.sharedInstance().getLoadPeriodTime();
        // bReadyClean skips this check. With an interval of 30000 ms and the last reset at time T,
        // a load at T+20000 is rejected because T+30000 is still ahead; a load at T+31000 passes.
        if (!bReadyClean && interval + currentCounter.lastResetTime > System.currentTimeMillis()) {
            // 记录 总次数 和 间隔次数
            currentCounter.loadCount++;
            currentCounter.intervalCount++;
            reportError(adRequest, WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
            return FilterResult.WindFilterLoadInterval;
        }
        // Rejects a load that overlaps one still running on this controller.
        if (adStatus == AdStatus.AdStatusLoading ) {
            currentCounter.loadCount++;
            currentCounter.loadingCount++;

            reportError(adRequest, WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
            return FilterResult.WindFilterLoadingBreak;
        }
        // An ad type 5 request must ask for at least one ad.
        if (adRequest.getAdType() == 5) {
            if (adRequest.getAdCount() <= 0) {
                reportError(adRequest, WindMillError.ERROR_AD_COUNT_IS_EMPTY);
                return FilterResult.WindFilterAdCount;
            }
        }
        return FilterResult.WindFilterKeepGoing;
    }
    public void setAutoAdLoadListener(AutoAdLoadListener autoAdLoadListener) {
        this.autoLoadListener = autoAdLoadListener;

    }

    /**
     * Applies the loader's bidding result on a foreground load by re-marking strategies and
     * handing the low-bid list to the loader's rule handler. When success candidates exist, the
     * first is inserted into a copy of the low-bid list at getInsertIndex, the rest join the fail
     * list with bid state 1, and every low-bid entry gets bid state 0. Background loads and groups
     * without bidding are left untouched.
     */
    public void dispatchStrategyResult(StrategyLoader strategyConfig) {
        try {

            if (!isBackgroundLoad && strategyConfig != null) {
                //对分组赋值
                if(waterfall==null){
                    // If both waterfall and the loader's group are null, the next line throws and
                    // the catch ends the dispatch.
                    waterfall=strategyConfig.getGroup();
                }
                if (waterfall.biddingEnabled) {
                    if (strategyConfig.getReadyList().size() > 0) {
                        Map<String, List<AdStrategy>> mapResult = strategyConfig.getReadyResultMap();
                        List<AdStrategy> successCanReadyList = mapResult.get("success");
                        List<AdStrategy> failCanReadyList = mapResult.get("fail");

                        if (successCanReadyList != null && successCanReadyList.size() > 0) {

                            //移除可出广告
                            AdStrategy readyStrategy = successCanReadyList.get(0);
                            // The removal succeeds because the element came from this same list,
                            // so the remaining success entries move to the fail list. If the map
                            // has no fail list, they stay in the success list with their bid state
                            // unchanged.
                            if (successCanReadyList.remove(readyStrategy) && failCanReadyList != null) {//剩余广告放在失败列表
                                failCanReadyList.addAll(successCanReadyList);
                                for (int i = 0; i < failCanReadyList.size(); i++) {
                                    failCanReadyList.get(i).setBidState(1);
                                }
                            }
                            List<AdStrategy> lowBidList;
                            if (strategyConfig.getLowBidList().size() > 0) {
                                // Copying keeps the insertion out of the loader's own low-bid
                                // list.
                                lowBidList = new CopyOnWriteArrayList<>(strategyConfig.getLowBidList());
                                //按位置插入可出广告
                                lowBidList.add(strategyConfig.getInsertIndex(readyStrategy, lowBidList), readyStrategy);
                            } else {
                                lowBidList = new ArrayList<>();
                                lowBidList.add(readyStrategy);
                            }
                            for (int i = 0; i < lowBidList.size(); i++) {
                                AdStrategy strategy = lowBidList.get(i);
                                strategy.setBidState(0);
                            }
                            // The fail list, possibly null, is handed to the group.
                            if (strategyConfig.getGroup() != null) {
                                strategyConfig.getGroup().setFailStrategies(failCanReadyList);
                            }
                            if (strategyConfig.getRuleHandler() != null) {
                                strategyConfig.getRuleHandler().execute(lowBidList, strategyConfig.getGroup());
                            }
                        } else {
                            // With no success candidate, or, in the outer else, an empty ready
                            // list, only the low-bid list is re-marked and executed. An empty
                            // low-bid list means the rule handler is not called at all.
                            if (strategyConfig.getLowBidList().size() > 0) {
                                List<AdStrategy> lowBidList = new CopyOnWriteArrayList<>(strategyConfig.getLowBidList());
                                for (int i = 0; i < lowBidList.size(); i++) {
                                    AdStrategy strategy = lowBidList.get(i);
                                    strategy.setBidState(0);
                                }
                                if (strategyConfig.getRuleHandler() != null) {
                                    strategyConfig.getRuleHandler().execute(lowBidList, strategyConfig.getGroup());
                                }
                            }
                        }
                    } else {
                        if (strategyConfig.getLowBidList().size() > 0) {
                            List<AdStrategy> lowBidList = new CopyOnWriteArrayList<>(strategyConfig.getLowBidList());
                            for (int i = 0; i < lowBidList.size(); i++) {
                                AdStrategy strategy = lowBidList.get(i);
                                strategy.setBidState(0);
                            }
                            if (strategyConfig.getRuleHandler() != null) {
                                strategyConfig.getRuleHandler().execute(lowBidList, strategyConfig.getGroup());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends bidding failures when a load ends with no winner. A client-bidding strategy gets a
     * loss priced "0" if its adapter is ready, otherwise a no-ad notification. A non-client
     * strategy without a ready adapter gets a no-ad notification. Client-bidding waiting
     * strategies then get a loss priced "0".
     */
    private void notifyBidResultFail() {
        try {
            AdStrategy winStrategy = null;
            if (strategies != null && strategies.size() > 0) {
                for (int i = 0; i < strategies.size(); i++) {
                    AdStrategy lossStrategy = strategies.get(i);
                    WMLogUtil.i("--------notifyBidResultFail: lossStrategy " +strategies.size() + lossStrategy);
                    if (lossStrategy.isClientBidding()) {
                        WMAdBaseAdapter adBaseAdapter = getAdapter(lossStrategy);
                        if (adBaseAdapter != null) {
                            WMLogUtil.i("----------notifyAdapterBiddingResult 4444");
                            if (adBaseAdapter.isReady()) {
                                adBaseAdapter.notifyAdapterBiddingResult(false, "0", WMBidUtil.getLossOriginalBidInfo(null, lossStrategy, lossStrategy));
                            } else {
                                Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(null, lossStrategy, lossStrategy);
                                lossInfo.put("placementId", lossStrategy.getPlacementId());
                                lossInfo.putAll(lossStrategy.getBidExtras());
                                lossInfo.put("loadId", lossStrategy.getLoadId());
                                adBaseAdapter.gdtNoadNotify(lossStrategy.noAdData, (HashMap<String, Object>) lossInfo);
                            }

                        }
                        // Each client-bidding strategy overwrites this reference, so a non-client
                        // strategy is paired with the nearest client-bidding strategy before it in
                        // the list, or with null if there is none.
                        winStrategy = lossStrategy;

                    } else {
                        if (getAdapter(lossStrategy) != null &&
                                getAdapter(lossStrategy).isReady()) {
                            notifyBidWinLoss(null, winStrategy, lossStrategy);
                        } else{
                            //没缓存广告，执行gdtnoAd
                            try {
                                Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(null, winStrategy, lossStrategy);
                                lossInfo.put("placementId", lossStrategy.getPlacementId());
                                lossInfo.put("loadId", lossStrategy.getLoadId());
                                lossInfo.putAll(lossStrategy.getBidExtras());

                                // A missing adapter throws here; the inner catch skips that
                                // strategy and the loop continues.
                                getAdapter(lossStrategy).gdtNoadNotify(lossStrategy.noAdData, (HashMap<String, Object>) lossInfo);
                            } catch (Exception ignore) {

                            }
                        }
                    }
                }
            }
            if (waterfall != null && waterfall.getWaitingStrategies() != null) {
                List<AdStrategy> whenSuccessCanReadyList = waterfall.getWaitingStrategies();
                if (whenSuccessCanReadyList.size() > 0) {
                    for (int i = 0; i < whenSuccessCanReadyList.size(); i++) {
                        AdStrategy lossStrategy = whenSuccessCanReadyList.get(i);
                        if (lossStrategy.isClientBidding()) {
                            WMAdBaseAdapter adBaseAdapter = getAdapter(lossStrategy);
                            if (adBaseAdapter != null) {

                                Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(null, winStrategy, lossStrategy);
                                WMLogUtil.i("----------notifyAdapterBiddingResult 555");
                                adBaseAdapter.notifyAdapterBiddingResult(false, "0", lossInfo);

                            }
                        }
                    }
                }
            }
        } catch (Exception ed) {
            WMLogUtil.i("-------notifyBidResultFail: e:" + ed.getMessage());
            ed.printStackTrace();
        }
    }

    /**
     * Creates adInfo from the request and strategy on first use. After that, only the strategy's
     * network option is merged, and the other fields keep the values from the first strategy.
     */
    public void refreshAdInfo(WindMillAdRequest adRequest, AdStrategy strategy) {
        AdInfo currentInfo = adInfo;
        if (currentInfo == null) {
            adInfo = new AdInfo(strategy);
            adInfo.fillData(adRequest);
            return;
        }
        currentInfo.fillNetWorkOption(strategy.getNetworkOption());
    }

    /**
     * Returns an initialized adapter for the strategy, reusing the cached one when its channel
     * does not support repeated init. Otherwise, the class named by adapterName is loaded by
     * reflection and must have WMAdBaseAdapter as its grandparent; a cached instance is
     * re-initialized rather than replaced. A missing proxy, a wrong superclass chain, or any
     * reflection or init exception gives null.
     */
    public WMAdBaseAdapter initializeChannelAdapter(WindMillAdRequest adRequest, AdStrategy strategy, String adapterName, WMAdBaseConnector connector) {
        WMAdBaseAdapter cacheAdapter = getAdapter(strategy);
        WMCustomAdapterProxy customAdapterProxy = AdapterProxyManager.getInstance().getProxy(strategy);
        // Without a proxy the result is null, even when a cached adapter exists.
        if (customAdapterProxy == null) return null;
        String appId = strategy.getAppId();
        int chId = strategy.getChannelId();
        if (cacheAdapter != null) {
            WMLogUtil.d(WMLogUtil.TAG, "---initializeChannelAdapter--find already initialize Adapter: " + strategy.getChannelName() + " " + appId + " " + customAdapterProxy.getInitStatus());
            //不支持重复初始化时直接复用
            if (!cacheAdapter.isSupportRepeatInit(chId)) {
                return cacheAdapter;
            }
        }
        try {
            //反射加载渠道adapter，需继承自WMAdBaseAdapter
            Class adapterClass = Class.forName(adapterName);
            // An adapter extending a class that itself extends WMAdBaseAdapter passes. A direct
            // subclass of WMAdBaseAdapter fails, because its grandparent is WMAdBaseAdapter's own
            // parent.
            Class customAdapterClazz = adapterClass.getSuperclass().getSuperclass();
            if (customAdapterClazz == WMAdBaseAdapter.class) {

                if (cacheAdapter == null) {
                    cacheAdapter = (WMAdBaseAdapter) adapterClass.newInstance();
                }
                final WMAdBaseAdapter newAdapter = cacheAdapter;

                // The proxy and connector are attached before initializeSdk is called.
                newAdapter.initWithAdConnector(customAdapterProxy, connector);
                final boolean canInit = newAdapter.isSupportRepeatInit(chId);
                if (canInit) {
                    // For channels 19 and 21, the proxy's init status may be reset here so the
                    // adapter initializes again during this load.
                    checkInitStatus(adRequest, strategy, newAdapter, customAdapterProxy);
                }
                newAdapter.initializeSdk(WindMillAd.sharedAds().getContext(), strategy,
                        new WMCustomAdapterProxy.InitCallback() {
                            @Override
                            public void onInit() {
                                // Recording this key stops checkInitStatus from resetting this
                                // platform and app id for the rest of the load.
                                final String loadId = adRequest.getLoadId();
                                final String platform = strategy.getPlatformName();
                                if (canInit) {
                                    initIds.add(platform + "_" + appId + "_" + loadId);
                                }
                                WMLogUtil.d("---initializeChannelAdapter--point start " + strategy.getChannelName());

                                PointReporter.report("platform_aggre_init", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                                    @Override
                                    public void onAddExtra(Object data) {
                                        if (data instanceof PointEntityWind) {
                                            PointEntityWind entity = (PointEntityWind) data;
                                            entity.setLoad_id(loadId);
                                            entity.setAdapter_version(String.valueOf(newAdapter.getAdapterVersion()));
                                            entity.setNetwork_version(String.valueOf(newAdapter.getChannelSdkVersion()));
                                        }

                                    }
                                });
                            }
                        });
                // The map is filled right after initializeSdk returns, whether or not onInit has
                // fired yet.
                if (adapterMap != null) {
                    adapterMap.put(strategy.getAdapterKey(), newAdapter);
                }
                return newAdapter;
            }
        } catch (Exception e) {
            WMLogUtil.e("---initializeChannelAdapter--Exception " + e.getMessage());
        }
        WMLogUtil.d("initializeChannelAdapter: " + strategy.getChannelName() + " cls: " + adapterName + " failed!");
        return null;
    }

    //渠道21、19在本次加载未初始化过时，按需重置初始化状态
    private void checkInitStatus(WindMillAdRequest adRequest, AdStrategy strategy, WMAdBaseAdapter newAdapter, WMCustomAdapterProxy proxy) {
        // Nothing is reset once an init has completed for this platform, app id and load id.
        // Channel 21 is reset whenever its adapter is not mid-init. Channel 19 is reset only when
        // the proxy's app id differs from the strategy's, for example proxy on "a1" and strategy
        // on "a2" with no init running. Equal or empty ids keep the current init.
        final int chId = strategy.getChannelId();
        final String platform = strategy.getPlatformName();

        final String channelAppId = proxy.getChannelAppId();
        final String appId = strategy.getAppId();
        final String loadId = adRequest.getLoadId();

        if (chId == 21 || chId == 19) {

            if (!initIds.contains(platform + "_" + appId + "_" + loadId)) {
                if (chId == 21) {
                    if (!newAdapter.isInitializing()) {
                        WMLogUtil.d("---initializeChannelAdapter--InitStatus1 " + proxy.getInitStatus() + " " + channelAppId + " " + appId);
                        proxy.reSetInitStatus();
                    }
                } else if (chId == 19) {
                    if (!TextUtils.isEmpty(channelAppId) && !TextUtils.isEmpty(appId) && !channelAppId.equals(appId)) {
                        boolean isInit = newAdapter.isInitializing();
                        WMLogUtil.d("---initializeChannelAdapter--InitStatus2 快手两次appId不一致" + proxy.getInitStatus() + " " + channelAppId + " " + appId);
                        if (!isInit) {
                            proxy.reSetInitStatus();
                        }
                    } else {
                        WMLogUtil.d("---initializeChannelAdapter--InitStatus3 快手两次appid一致，不重新初始化 ");
                    }
                }
            }
        }
    }

    /**
     * Reports hb_win at most once per strategy, through winReported, and only for hb type 1.
     */
    public void reportHbWin(WindMillAdRequest adRequest, AdStrategy winStrategy, String loadId) {
        if (winStrategy.getHbType() == 1 && !winStrategy.winReported) {
            winStrategy.winReported = true;
            WMLogUtil.i("-------s2sWinTracking " + winStrategy.getPlacementId());
            PointReporter.report("hb_win", adRequest, winStrategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object data) {
                    if (data instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) data;
                        point.setSub_category("start");
                        point.setLoad_id(loadId);
                        if (winStrategy.getHbResponse() != null) {
                            point.setHb_id(winStrategy.getHbResponse().getHbId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Finds the runner-up and tells the winner's adapter it won. The ad infos are copied and
     * sorted by truncated eCPM, highest first, and the second entry's network placement id selects
     * the runner-up strategy. With eCPMs 500, 300 and 200, the strategy whose placement id matches
     * the 300 entry is chosen. With one entry or no match, the first waiting strategy is used
     * instead.
     */
    private void notifyWinResult(AdStrategy winStrategy, WMAdBaseAdapter baseAdapter) {
        Map<String, Object> winExtData = getWinBidInfo(winStrategy);

        ArrayList<AdInfo> data = new ArrayList<>();
        List<AdInfo> adInfos = getAdInfoList();
        data.addAll(adInfos);
        //返回cpm值大的adinfo在前
        Collections.sort(data, new Comparator<AdInfo>() {
            @Override
            public int compare(AdInfo o1, AdInfo o2) {
                // An eCPM that does not parse throws out of the sort. notifyAdapterReady, the only
                // caller, catches it, and its remaining notifications are skipped.
                return compareValues((int)Double.parseDouble(o1.geteCPM()), ((int)Double.parseDouble(o2.geteCPM())));
            }
        });
        AdStrategy higherStrategy = null;

        //取价格第二的广告对应的策略
        if (data.size() > 1) {
            for (int i = 0; i < strategies.size(); i++) {
                AdStrategy strategy = strategies.get(i);
                if (data.get(1).getNetworkPlacementId().equals(strategy.getPlacementId())) {
                    higherStrategy = strategy;
                    break;
                }
            }
        }
        if (higherStrategy == null && waterfall != null && waterfall.getWaitingStrategies() != null) {
            List<AdStrategy> whenSuccessCanReadyList = waterfall.getWaitingStrategies();
            if (whenSuccessCanReadyList.size() > 0) {
                higherStrategy = whenSuccessCanReadyList.get(0);
            }
        }
        WMLogUtil.i("-----winNotify:" + winStrategy.getPlacementId() + " " + (higherStrategy != null));
        fillNativeAdInfo(winStrategy, winExtData, higherStrategy);
        baseAdapter.notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winExtData);
    }

    /**
     * 将竞败信息流广告的应用名、标题和物料类型填入竞价信息
     */
    private void fillNativeAdInfo(AdStrategy winStrategy, Map<String, Object> winExtData, AdStrategy higherStrategy) {
        if(winStrategy != null){
            WMLogUtil.i("---NotifyAdapterResult--fillHBAdInfo- " + winStrategy.getPlacementId()+" "+winStrategy.isXBiddingEnabled()+" "+winStrategy.isAdInfoEnabled()+ winStrategy.getAdType()+" "+winStrategy.getTemplateType()+" "+(higherStrategy != null));
        }
        // App name, title and material type are added only when getXBiddingInfo is non-null, the
        // strategy has isXBiddingEnabled and isAdInfoEnabled, it is ad type 5 with template type
        // 1, and a second strategy is given. Callers pass either the winner with the runner-up or
        // a loser with the actual winner, so the data always describes the second strategy's first
        // native ad.
        if (WMBidUtil.getXBiddingInfo() != null && winStrategy != null && winStrategy.isXBiddingEnabled() && winStrategy.isAdInfoEnabled() && winStrategy.getAdType() == 5  &&
                 winStrategy.getTemplateType() ==1 && higherStrategy != null) {
            if (higherStrategy != null) {
                WMAdBaseAdapter adBaseAdapter = getAdapter(higherStrategy);
                if (adBaseAdapter instanceof WMCustomNativeAdapter) {
                    List<WMNativeAdData> mAdLists = ((WMCustomNativeAdapter) adBaseAdapter).getNativeAdDataList();
                    if (mAdLists != null && mAdLists.size() > 0) {
                        WMNativeAdData nativeAdData = mAdLists.get(0);
                        WMNativeAdData.AppInfo appInfo = nativeAdData.getAppInfo();
                        // The app name is preferred; without one, the ad title is used as the
                        // username.
                        if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppName())) {
                            winExtData.put(WMBidUtil.AD_USERNAME, appInfo.getAppName());
                            WMLogUtil.d("----WMBaseAdController--AdInfo: downloadInfo getAppName " + appInfo.getAppName());
                        } else {
                            winExtData.put(WMBidUtil.AD_USERNAME, nativeAdData.getTitle());
                        }
                        WMLogUtil.d("----WMBaseAdController--AdInfo: getDesc: " + nativeAdData.getDesc() + " getTitle： " + nativeAdData.getTitle());
                        // AD_TITLE carries the description, not the title.
                        winExtData.put(WMBidUtil.AD_TITLE, nativeAdData.getDesc());
                        //按广告样式上报物料类型
                        int adPatternType = nativeAdData.getAdPatternType();
                        if (adPatternType == 1 || adPatternType == 2) {
                            winExtData.put(WMBidUtil.MATERIAL_TYPE, "1");
                        } else if (adPatternType == 3) {
                            winExtData.put(WMBidUtil.MATERIAL_TYPE, "5");
                        } else if (adPatternType == 4) {
                            winExtData.put(WMBidUtil.MATERIAL_TYPE, "3");
                        } else {
                            winExtData.put(WMBidUtil.MATERIAL_TYPE, "7");
                        }

                    }
                }
            }

        }

    }

    /**
     * 胜出策略的竞价信息，附带兜底策略和胜者后一条策略
     *
     * @param winStrategy 胜出策略
     */
    private Map<String, Object> getWinBidInfo(AdStrategy winStrategy) {
        AdStrategy fallbackStrategy = null;
        if (waterfall != null && waterfall.getWaitingStrategies() != null) {
            List<AdStrategy> falls = waterfall.getWaitingStrategies();
            if (falls.size() > 0) {
                fallbackStrategy = falls.get(0);
            }
        }
        // The strategy right after the winner: for [W, X, Y] with winner W this is X. A winner
        // that is last or absent gives null.
        AdStrategy lastStrategy = null;
        if (strategies != null
                && strategies.contains(winStrategy)) {
            int index = strategies.indexOf(winStrategy) + 1;
            if (index < strategies.size()) {
                lastStrategy = strategies.get(index);
            }

        }
        return WMBidUtil.getWinOriginalBidInfo(winStrategy, fallbackStrategy, lastStrategy);
    }

    /**
     * Sends one strategy, firstWaterfall, its bidding outcome against the winner; lossStrategy
     * only feeds the loss info. Only channel 16 targets are handled, and any exception ends the
     * call silently. On the winner's placement it sends a win unless resultNotified is set; for
     * another load id it sends a no-ad notification; otherwise an unnotified non-client target
     * gets a loss if ready, or a no-ad notification if not.
     */
    public void notifyBidWinLoss(AdStrategy winStrategy, AdStrategy lossStrategy, AdStrategy
            firstWaterfall) {
        try {
            if (winStrategy != null && firstWaterfall != null) {
                if (firstWaterfall.getChannelId() == 16) {
                    if (winStrategy.getPlacementId().equals(firstWaterfall.getPlacementId())) {
                        if (getAdapter(firstWaterfall) != null) {
                            // strategies[1] is quoted as the waterfall price when it is not client
                            // bidding. Below the winner it is sent as waterfall_ecpm with its
                            // channel, for example 450 under a 600 winner; at or above the winner,
                            // both fields are sent as 0.
                            AdStrategy fallbackStrategy = firstWaterfall;
                            if (strategies.size() > 1) {
                                fallbackStrategy = strategies.get(1);
                            }
                            Map<String, Object> winExtData = getWinBidInfo(winStrategy);
                            if(fallbackStrategy != null && !fallbackStrategy.isClientBidding()){
                                if((int)Double.parseDouble(fallbackStrategy.getEcpm())  < (int)Double.parseDouble(winStrategy.getEcpm())){
                                    winExtData.put("waterfall_ecpm",fallbackStrategy.getEcpm());
                                    winExtData.put("waterfall_channel",fallbackStrategy.getChannelId());
                                }else{
                                    winExtData.put("waterfall_ecpm", 0);
                                    winExtData.put("waterfall_channel", 0);
                                }

                            }
                            // sendWinReport sets resultNotified, so an s2s winner that was already
                            // told through its URL is not notified again here.
                            if (!winStrategy.resultNotified) {
                                winExtData.putAll(winStrategy.getBidExtras());
                                getAdapter(winStrategy).notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winExtData);
                            }
                        }
                    } else if (!winStrategy.getLoadId().equals(firstWaterfall.getLoadId())) {
                        // A target from a different load gets only a no-ad notification. The s2s
                        // not-ready case always marks it notified; the other case marks it and
                        // clears noAdData only when the adapter exists.
                        if (firstWaterfall.isS2sBid()
                                && getAdapter(firstWaterfall) != null && !getAdapter(firstWaterfall).isReady()) {
                            Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, lossStrategy, firstWaterfall);
                            lossInfo.put("placementId", firstWaterfall.getPlacementId());
                            lossInfo.put("winPrice", winStrategy.getEcpm());
                            lossInfo.put("loadId", winStrategy.getLoadId());
                            lossInfo.putAll(firstWaterfall.getBidExtras());
                            firstWaterfall.resultNotified = true;
                            getAdapter(firstWaterfall).gdtNoadNotify(firstWaterfall.noAdData, (HashMap<String, Object>) lossInfo);
                        } else {
                            Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, lossStrategy, firstWaterfall);
                            lossInfo.put("placementId", firstWaterfall.getPlacementId());
                            lossInfo.put("winPrice", winStrategy.getEcpm());
                            lossInfo.put("loadId", winStrategy.getLoadId());
                            lossInfo.putAll(firstWaterfall.getBidExtras());
                            if(getAdapter(firstWaterfall) != null){
                                getAdapter(firstWaterfall).gdtNoadNotify(firstWaterfall.noAdData, (HashMap<String, Object>) lossInfo);
                                firstWaterfall.noAdData = "";
                                firstWaterfall.resultNotified = true;
                    
                            }
                        }
                    } else if(winStrategy.getPlacementId().equals(firstWaterfall.getPlacementId())){
                        AdStrategy fallbackStrategy = firstWaterfall;
                        if (strategies.size() > 1) {
                            fallbackStrategy = strategies.get(1);
                        }
                        Map<String, Object> winExtData = WMBidUtil.getWinOriginalBidInfo(winStrategy, lossStrategy, fallbackStrategy);
                        if(fallbackStrategy != null && !fallbackStrategy.isClientBidding()){
                            if((int)Double.parseDouble(fallbackStrategy.getEcpm())  < (int)Double.parseDouble(winStrategy.getEcpm())){
                                winExtData.put("waterfall_ecpm",fallbackStrategy.getEcpm());
                                winExtData.put("waterfall_channel",fallbackStrategy.getChannelId());
                            }else{
                                winExtData.put("waterfall_ecpm", 0);
                                winExtData.put("waterfall_channel", 0);
                            }
                        }
                        WMAdBaseAdapter adBaseAdapter = getAdapter(fallbackStrategy);
                        if (adBaseAdapter != null) {
                            adBaseAdapter.notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winExtData);
                        }
                    } else if (firstWaterfall.getChannelId() == 16 && !firstWaterfall.resultNotified && !firstWaterfall.isClientBidding()) {
                        Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, lossStrategy, firstWaterfall);
                        // A ready adapter gets a loss with its loss extras and the method returns.
                        // Otherwise, a no-ad notification quotes strategies[1] while bidding is
                        // still open, or strategies[0] once notifyAdapterReady has run.
                        if (getAdapter(firstWaterfall)!=null && getAdapter(firstWaterfall).isReady()) {
                            lossInfo.putAll(firstWaterfall.getLossExtras());
                            getAdapter(firstWaterfall).notifyAdapterBiddingResult(false, winStrategy.getEcpm(), lossInfo);
                            return;
                        }
                        AdStrategy diffStrategy;
                        if (!isHbFinished) {
                            if (strategies.size() > 1) {
                                diffStrategy = strategies.get(1);
                            } else {
                                diffStrategy = null;
                            }
                        } else {
                            if (strategies.size() > 0) {
                                diffStrategy = strategies.get(0);
                            } else {
                                diffStrategy = null;
                            }
                        }
                        Map<String, Object> lossInfoTwo = WMBidUtil.getLossOriginalBidInfo(diffStrategy, lossStrategy, firstWaterfall);
                        lossInfoTwo.put("placementId", firstWaterfall.getPlacementId());
                        lossInfoTwo.putAll(firstWaterfall.getBidExtras());
                        lossInfoTwo.put("loadId", firstWaterfall.getLoadId());
                        getAdapter(firstWaterfall).gdtNoadNotify(firstWaterfall.noAdData, (HashMap<String, Object>) lossInfoTwo);
                    }
                }
            } else if (firstWaterfall != null && winStrategy != null && firstWaterfall.getChannelId() == 16 && !firstWaterfall.isS2sBid()) {
                WMAdBaseAdapter adBaseAdapter = getAdapter(firstWaterfall);
                WMLogUtil.i("-------gdtNotifyAdapterResult 111 " + firstWaterfall.getPlacementId() + (adBaseAdapter != null));
                if (adBaseAdapter == null) return;

                if (adBaseAdapter.isSucWithoutLoad()) {
                    WMLogUtil.i("-------gdtNotifyAdapterResult Adapter 复用，不回调 " + firstWaterfall.getPlacementId());
                    return;
                }

                if (winStrategy.getPlacementId().equals(firstWaterfall.getPlacementId()) && !winStrategy.isClientBidding()) {
                    WMLogUtil.i("-------gdtNotifyAdapterResult " + winStrategy.isS2sBid() + " " + winStrategy.isClientBidding() + " " + winStrategy.getPlacementId() + " " + firstWaterfall.getPlacementId());

                    Map<String, Object> winExtData = getWinBidInfo(winStrategy);
                    adBaseAdapter.notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winExtData);
                } else if (!winStrategy.getPlacementId().equals(firstWaterfall.getPlacementId())) {
                    WMLogUtil.i("-------gdtNotifyAdapterResult ----notifyAdapterBiddingResult 333 " + firstWaterfall.getPlacementId());
                    adBaseAdapter.notifyAdapterBiddingResult(false, "0", WMBidUtil.getLossOriginalBidInfo(winStrategy, lossStrategy, firstWaterfall));
                } else if(getAdapter(firstWaterfall) != null
                        && !getAdapter(firstWaterfall).isReady()){
                    Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, lossStrategy, firstWaterfall);
                    lossInfo.put("placementId", firstWaterfall.getPlacementId());
                    lossInfo.put("loadId", firstWaterfall.getLoadId());
                    lossInfo.putAll(firstWaterfall.getBidExtras());
                    adBaseAdapter.gdtNoadNotify(firstWaterfall.noAdData, (HashMap<String, Object>) lossInfo);
                }
            }
        } catch (Exception ignore) {

        }

    }

    /**
     * Entry point once a strategy is ready. It reports callback_ready and, unless the group
     * disables notifications, sends every bidding outcome. A client-bidding winner is notified
     * directly, an s2s winner sends its win URL, and a plain waterfall winner walks strategies to
     * tell client bidders they lost. The higher-bidder, loss and strategy-loss passes follow, and
     * client-bidding waiting strategies are told last. Any exception stops the remaining steps.
     */
    public void notifyAdapterReady(WMAdBaseAdapter adBaseAdapter, AdStrategy strategy, String loadId, WindMillAdRequest adRequest) {
        try {

            isAdLoaded = true;

            PointReporter.report("callback_ready", adRequest, strategy, strategyConfig, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object data) {
                    if (data instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) data;
                        point.setLoad_id(loadId);
                        point.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                        Float excRate = strategy.getExchangeRate();
                        if (excRate != null) {
                            point.setExchange_rate(String.valueOf(excRate));
                        }
                        if(waterfall != null){
                            point.setLoad_model(String.valueOf(waterfall.loadModel));
                            point.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                    }

                }
            });

            if (waterfall == null
                    || waterfall.notifyEnabled) {
                // These let a later notifyStrategyBidResult tell a late channel 16 strategy that
                // it lost to this one.
                isHbFinished = true;
                prepareStrategy = strategy;

                AdStrategy lastBidStrategy;
                if (strategy.isClientBidding()) {
                    //竞胜透传胜出adapter信息
                    if (strategy.getChannelId() != 16) {
                        notifyWinResult(strategy, adBaseAdapter);
                    }
                    // Unnotified channel 16 strategies, including the winner, go through
                    // notifyBidWinLoss. Each is marked notified only when it has an adapter.
                    for (int i = 0; i < strategies.size(); i++) {
                        AdStrategy lossStrategy = strategies.get(i);
                        if (lossStrategy.resultNotified) continue;
                        if (lossStrategy.getChannelId() == 16) {
                            notifyBidWinLoss(strategy, strategy, lossStrategy);
                            if (getAdapter(lossStrategy) != null) {
                                lossStrategy.resultNotified = true;
                            }
                        }
                    }
                    lastBidStrategy = strategy;
                } else {
                    lastBidStrategy = null;
                    if (strategy.isS2sBid()) {
                        sendWinReport(adRequest, strategy);
                        // Skipped when the winner is the only strategy; otherwise every strategy,
                        // including the winner itself, goes through notifyBidWinLoss.
                        if (strategies != null && strategies.size() > 1) {
                            for (int i = 0; i < strategies.size(); i++) {
                                notifyBidWinLoss(strategy, null, strategies.get(i));
                            }
                        }
                    } else {
                        // Strategies are visited in order, and lastBidStrategy tracks the most
                        // recent client bidder, which is quoted to each non-client strategy that
                        // follows. For [C1, W1, C2, W2], W1 is paired with C1 and W2 with C2. A
                        // client bidder with eCPM "0" gets a no-ad notification, and only if it is
                        // channel 16.
                        if (strategies != null && !strategies.isEmpty()) {
                            for (int i = 0; i < strategies.size(); i++) {
                                AdStrategy lossStrategy = strategies.get(i);
                                if (lossStrategy.isClientBidding()) {
                                    WMAdBaseAdapter adBaseAdapter2 = getAdapter(lossStrategy);
                                    if (adBaseAdapter2 != null) {
                                        // A priced client bidder gets a loss quoting the winner's
                                        // eCPM, with native ad details of the winner filled in
                                        // when the conditions in fillNativeAdInfo hold.
                                        if (!"0".equals(lossStrategy.getEcpm())) {
                                            Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(strategy, lossStrategy, lossStrategy);
                                            WMLogUtil.i("-------NotifyAdapterResult: posId " + lossStrategy.getPlacementId() + " " + lossStrategy.isClientBidding() + " " + lossStrategy.getEcpm());

                                            fillNativeAdInfo(lossStrategy, lossInfo, strategy);
                                            adBaseAdapter2.notifyAdapterBiddingResult(false, strategy.getEcpm(), lossInfo);
                                        } else if (lossStrategy.getChannelId() == 16) {
                                            Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(strategy, lossStrategy, lossStrategy);
                                            lossInfo.put("placementId", lossStrategy.getPlacementId());
                                            lossInfo.put("winPrice", strategy.getEcpm());
                                            lossInfo.put("loadId", strategy.getLoadId());
                                            lossInfo.putAll(lossStrategy.getBidExtras());
                                            lossStrategy.resultNotified = true;
                                            adBaseAdapter2.gdtNoadNotify(lossStrategy.noAdData, (HashMap<String, Object>) lossInfo);
                                        }
                                    }
                                    lastBidStrategy = lossStrategy;
                                } else {
                                    notifyBidWinLoss(strategy, lastBidStrategy, lossStrategy);
                                }
                            }
                        }
                    }

                }
                // notifyLossResults must run before notifyStrategyLoss. notifyStrategyLoss removes
                // strategies from the list and clears noPriceStrategies, and notifyLossResults
                // reads both, including the winner's index in strategies.
                notifyHigherBidders(strategy, lastBidStrategy);
                notifyLossResults(adRequest, strategies, strategy, loadId);
                notifyStrategyLoss(adRequest,strategy,loadId);

                // Client-bidding waiting strategies are told they lost, with the last client
                // bidder seen quoted as the second strategy.
                if (waterfall != null && waterfall.getWaitingStrategies() != null) {
                    List<AdStrategy> whenSuccessCanReadyList = waterfall.getWaitingStrategies();
                    WMLogUtil.i("-------NotifyAdapterResult: size " + whenSuccessCanReadyList.size() + " " + strategy.getPlacementId());
                    if (whenSuccessCanReadyList.size() > 0) {
                        for (int i = 0; i < whenSuccessCanReadyList.size(); i++) {
                            AdStrategy firstWaterfall = whenSuccessCanReadyList.get(i);
                            WMLogUtil.i("-------NotifyAdapterResult:  " + firstWaterfall.getPlacementId() + " " + (firstWaterfall.isClientBidding()));
                            if (firstWaterfall.isClientBidding()) {
                                WMAdBaseAdapter adBaseAdapter2 = getAdapter(firstWaterfall);
                                if (adBaseAdapter2 != null) {
                                    Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(strategy, lastBidStrategy, firstWaterfall);
                                    fillNativeAdInfo(firstWaterfall, lossInfo, strategy);
                                    adBaseAdapter2.notifyAdapterBiddingResult(false, strategy.getEcpm(), lossInfo);
                                }

                            }
                        }
                    }
                }
            }
        } catch(Exception ignore){
            ignore.printStackTrace();
        }
    }

    /**
     * Sends results to the loader's bid strategies other than the winner, handling only channel 16
     * ones that have not been notified. The winner is removed from the list getBidStrategies
     * returns before the loop. A strategy is marked notified only when its adapter exists, so one
     * without an adapter can be handled again later.
     */
    private void notifyHigherBidders(AdStrategy winStrategy, AdStrategy bidFailStrategy) {
        if (strategyConfig == null || strategyConfig.getBidStrategies() == null) return;

        List<AdStrategy> list = strategyConfig.getBidStrategies();
        list.remove(winStrategy);

        for (int i = 0; i < list.size(); i++) {
            AdStrategy lossStrategy2 = list.get(i);

            if ( lossStrategy2.resultNotified) continue;

            if (lossStrategy2.getChannelId() == 16) {
                notifyBidWinLoss(winStrategy, bidFailStrategy, lossStrategy2);
                if (getAdapter(lossStrategy2) != null) {
                    lossStrategy2.resultNotified = true;
                }
            }


        }
    }

    /**
     * Final loss pass. Merges the loader's bid strategies into pricedStrategies and reports each
     * unreported hb-type-1 one, through its loss URL or its adapter. Gives unpriced strategies a
     * no-ad notification, then removes both lists from strategies and clears them. Priced
     * strategies of other hb types are removed without any notification.
     */
    public void notifyStrategyLoss(WindMillAdRequest adRequest, AdStrategy winStrategy, String loadId) {
        // i is used only by the last removal loop.
        int i = 0;
        if (strategyConfig != null && strategyConfig.getBidStrategies() != null) {
            List<AdStrategy> bidStrategies = strategyConfig.getBidStrategies();
            for (int j = 0; j < bidStrategies.size(); j++) {
                // The contains check keeps a strategy that is already listed from being added
                // twice.
                if (!pricedStrategies.contains(bidStrategies.get(j))) {
                    pricedStrategies.add(bidStrategies.get(j));
                }
            }
        }
        if (!pricedStrategies.isEmpty()) {
            for (int j = 0; j < pricedStrategies.size(); j++) {
                AdStrategy lossStrategy = pricedStrategies.get(j);
                if (lossStrategy.getHbType() == 1 && !lossStrategy.lossReported) {
                    lossStrategy.lossReported = true;
                    if (TextUtils.isEmpty(lossStrategy.getLoadId())) {
                        lossStrategy.setLoadId(loadId);
                    }
                    // Same split as in notifyLossResults: an s2s loser on a different placement
                    // from an existing winner takes this path. The URL is sent only if it is still
                    // non-empty after the adapter has had the chance to rewrite it.
                    if (lossStrategy.isS2sBid() && winStrategy != null && !lossStrategy.getPlacementId().equals(winStrategy.getPlacementId())) {
                        if (lossStrategy.getHbResponse() != null) {
                            String loseUrl = lossStrategy.getHbResponse().getLossUrl();
                            if (!TextUtils.isEmpty(loseUrl)) {
                                if (winStrategy.getChannelId() == 16) {
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                                } else {
                                    try {
                                        // A winner eCPM of 800 from a channel other than 16, with
                                        // MUtil.getRandom() returning 90, gives 720, which is
                                        // encoded before substitution.
                                        int clickReportPrice = MUtil.getRandom() * ((int) Double.parseDouble(winStrategy.getEcpm())) / 100;//随机 最高亏价
                                        loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(clickReportPrice + ""));
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                            HashMap<String, Object> biddingInfo = new HashMap<>();
                            biddingInfo.put(WMBidUtil.ECPM, winStrategy.getEcpm());
                            if (winStrategy.isS2sBid()) {
                                biddingInfo.put("sBidType", "1");
                            }
                            biddingInfo.put(WMBidUtil.WINNER_CHANNEL, winStrategy.getChannelId() + "");
                            if (getAdapter(lossStrategy) != null) {
                                loseUrl = getAdapter(lossStrategy).getS2sResultUrl(false, loseUrl, biddingInfo);
                            }
                            if (!TextUtils.isEmpty(loseUrl)) {
                                S2sResultSender.send(loseUrl, "lose", lossStrategy, adRequest);
                                lossStrategy.getHbResponse().setLossUrl("");
                            }
                        }
                    } else if (lossStrategy.getHbResponse() != null) {
                        if (lossStrategy.isS2sBid()) {
                            String loseUrl = lossStrategy.getHbResponse().getLossUrl();
                            if (!TextUtils.isEmpty(loseUrl)) {
                                if (winStrategy != null && winStrategy.getChannelId() == 16) {
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                                } else {
                                    try {
                                        // With no winner the price starts at 0, and a positive bid
                                        // floor replaces it: a floor of 200 puts the encoded 200
                                        // in the URL.
                                        int clickReportPrice = winStrategy != null ? MUtil.getRandom() * ((int) Double.parseDouble(winStrategy.getEcpm())) / 100 : 0;
                                        //无胜者时使用底价
                                        if (lossStrategy.getBidFloor() > 0 && winStrategy == null) {
                                            clickReportPrice = lossStrategy.getBidFloor();
                                        }
                                        loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice("" + clickReportPrice));
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                            HashMap<String, Object> biddingInfo = new HashMap<>();
                            if (winStrategy != null) {
                                biddingInfo.put(WMBidUtil.WINNER_CHANNEL, winStrategy.getChannelId() + "");
                                biddingInfo.put(WMBidUtil.ECPM, winStrategy.getEcpm());
                            } else {
                                biddingInfo.put(WMBidUtil.WINNER_CHANNEL, "0");
                                biddingInfo.put(WMBidUtil.ECPM, lossStrategy.getEcpm());
                                // The floor is also passed as WINNER_ECPM to getS2sResultUrl.
                                if (lossStrategy.getBidFloor() > 0) {
                                    biddingInfo.put(WMBidUtil.WINNER_ECPM, "" + lossStrategy.getBidFloor());
                                }
                            }
                            if (getAdapter(lossStrategy) != null) {
                                loseUrl = getAdapter(lossStrategy).getS2sResultUrl(false, loseUrl, biddingInfo);
                            }
                            S2sResultSender.send(loseUrl, "lose", lossStrategy, adRequest);
                            lossStrategy.getHbResponse().setLossUrl("");
                        } else {
                            // A non-s2s loser with an hb response gets an adapter loss priced at
                            // the higher of its eCPM and its floor; eCPM "150" with a floor of 200
                            // sends "200". Without a winner, that price is also sent as WIN_ECPM.
                            // A missing adapter or an unparseable eCPM throws, and the exception
                            // is swallowed.
                            Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, null, lossStrategy);
                            String lossPrice = lossStrategy.getEcpm();
                            try {
                                if (lossStrategy.getBidFloor() > 0 && !TextUtils.isEmpty(lossPrice) && lossStrategy.getBidFloor() > (int) Double.parseDouble(lossPrice)) {
                                    lossPrice = "" + lossStrategy.getBidFloor();
                                }
                                lossInfo.put(WMBidUtil.ECPM, lossPrice);
                                if (winStrategy == null) {
                                    lossInfo.put(WMBidUtil.WIN_ECPM, lossPrice);
                                }
                                getAdapter(lossStrategy).notifyAdapterBiddingResult(false, lossPrice, lossInfo);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        }
        // Unlike in notifyLossResults, these no-ad notifications carry the request's load id and
        // no bid extras.
        if (noPriceStrategies != null && !noPriceStrategies.isEmpty()) {
            for (int j = 0; j < noPriceStrategies.size(); j++) {
                AdStrategy noPriceStrategy = noPriceStrategies.get(j);
                if (!noPriceStrategy.lossReported) {
                    noPriceStrategy.lossReported = true;
                    WMAdBaseAdapter adBaseAdapter = getAdapter(noPriceStrategy);
                    if (adBaseAdapter != null) {
                        Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, null, noPriceStrategy);
                        lossInfo.put("placementId", noPriceStrategy.getPlacementId());
                        lossInfo.put("loadId", adRequest.getLoadId());
                        adBaseAdapter.gdtNoadNotify(noPriceStrategy.noAdData, (HashMap<String, Object>) lossInfo);
                    }
                }
            }
        }
        //已通知的策略从当前策略列表移除
        for (int j = 0; j < pricedStrategies.size(); j++) {
            // Removing the handled strategies keeps later passes, such as notifyBidResultFail
            // after an error, from visiting them again.
            strategies.remove(pricedStrategies.get(j));
        }
        for (; i < noPriceStrategies.size(); i++) {
            strategies.remove(noPriceStrategies.get(i));
        }
        // Clearing here pairs with splitByPrice, which only appends.
        pricedStrategies.clear();
        noPriceStrategies.clear();
    }

    //消息1000：第一阶段总超时，1001：第二阶段总超时
    public void setSecondTimeout(Handler handler, int allTimeout) {
        // Replaces the pending stage-one message 1000 with a stage-two message 1001, timed to the
        // rest of the total budget. With a 5000 ms total and stage one running for 1800 ms, 1001
        // is posted after 3200 ms. After 5200 ms the remainder is -200, so the stage goes back to
        // "1" and 1000 is sent at once. Without a pending 1000, the stage becomes "-1" and nothing
        // is posted.
        if(handler != null && allTimeout > 0 && !"2".equals(timeoutStage)){
            if(!handler.hasMessages(1000)) {
                timeoutStage = "-1";
                WMLogUtil.d("----loadAd---动态总超时---第一阶段超时消息不存在（未设置第一阶段超时/第一阶段超时已触发/使用预置分组/缓存超时/广告已加载完成），跳过设置第二阶段超时");
                return;
            }
            if(loadStartTime > 0){
                timeoutStage = "2";
                int stage1Time = (int) (System.currentTimeMillis() - loadStartTime);//第一阶段消耗时间
                int timeout2 = allTimeout - stage1Time;//计算第二阶段超时值
                handler.removeMessages(1000);//移除第一阶段延迟超时消息
                if(timeout2 > 0){
                    handler.sendEmptyMessageDelayed(1001, timeout2);
                    WMLogUtil.d("----loadAd---动态总超时---设置第二阶段超时,移除第一阶段超时---timeout2: " + timeout2 + " 第一阶段消费时间: " + stage1Time + " 第二阶段实时总超时时间: " + allTimeout);
                }else {//第一阶段已超出总超时，立即发送第一阶段超时消息
                    timeoutStage = "1";
                    WMLogUtil.e("----loadAd---动态总超时---不设置第二阶段超时,移除第一阶段延迟超时消息，手动发送第一阶段实时超时消息---timeout2: " + timeout2 + " 第一阶段消费时间: " + stage1Time + " 第二阶段实时总超时时间: " + allTimeout);
                    handler.sendEmptyMessage(1000);
                }
            }else {
                WMLogUtil.e("----loadAd---动态总超时---未设置第一阶段超时/第一阶段超时已触发/使用预置分组超时/缓存超时/广告已加载完成，不设置第二次超时");

            }
            return;
        }
        WMLogUtil.e("----loadAd---动态总超时---设置第二阶段超时失败---timeout: " +allTimeout);
    }

    /**
     * Arms the stage-one total timeout by posting message 1000 after timeOut ms and recording the
     * start time that setSecondTimeout needs. Does nothing when the stage is already "1", when
     * 1000 is already pending, when the handler is null, or when the timeout is not positive.
     */
    public void setFirstTimeout(Handler handler, int timeOut) {
        if(handler != null && timeOut > 0 && !"1".equals(timeoutStage)){
            if(handler.hasMessages(1000)){
                WMLogUtil.e("----loadAd---动态总超时---第一阶段超时消息已存在，跳过重复设置");
                return;
            }
            timeoutStage = "1";
            loadStartTime = System.currentTimeMillis();
            handler.removeMessages(1000);
            handler.sendEmptyMessageDelayed(1000, timeOut);//发送延迟超时消息
            WMLogUtil.d("----loadAd---动态总超时---设置第一阶段超时---timeout1: " + timeOut);
            return;
        }
        WMLogUtil.e("----loadAd---动态总超时-设置第一阶段超时失败---timeout1: " +timeOut);
    }

    /**
     * Ends the timeout cycle by clearing the stage and start time, so the next load can arm stage
     * one again, and by removing all timeout messages.
     */
    public void resetTimeout( Handler handler) {
        WMLogUtil.d("----loadAd---动态总超时---重置超时状态（广告加载流程已完成）");
        timeoutStage = "-1";
        loadStartTime = 0;
        removeTimeoutMessages(handler);
    }

    /**
     * Removing messages that are not queued has no effect, so this can be called at any time.
     */
    private void removeTimeoutMessages(Handler handler) {
        if(handler == null){
            return;
        }
        //移除全部超时消息
        handler.removeMessages(1003);
        handler.removeMessages(1004);
        handler.removeMessages(1000);//第一阶段总超时
        handler.removeMessages(1001);//第二阶段总超时
    }

    /**
     * True only when the SDK reports that the channel needs init, the channel is not 27, and its
     * id is 44 or below or exactly 999. So channel 50 gives false, 999 gives true, and 27 gives
     * false.
     */
    public boolean isNeedInit2(AdStrategy strategy) {
        if (WindMillAd.sharedAds().isNeedInit(strategy.getChannelId()) && strategy.getChannelId() != 27) {
            if (strategy.getChannelId() > 44 && strategy.getChannelId() != 999) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isHeaderBidding(){
        return waterfall != null ?waterfall.headerBidding : false;
    }

    /**
     * Destroys every cached adapter and empties the map. Afterwards getAdapter returns null, and
     * the next initializeChannelAdapter call builds fresh instances.
     */
    public void destroyAdapters() {
        if (adapterMap != null) {
            for (WMAdBaseAdapter baseAdapter : adapterMap.values()) {
                baseAdapter.destroy();
            }
            adapterMap.clear();
        }
    }

    /**
     * Handles a channel 16 strategy that reports after notifyAdapterReady has chosen
     * prepareStrategy. It gets one loss notification quoting prepareStrategy's eCPM, guarded by
     * resultNotified. Before that point, or for other channels, nothing happens.
     */
    public void notifyStrategyBidResult(AdStrategy winStrategy, WMAdBaseAdapter winAdapter) {

        try {
            if (isHbFinished) {
                if (winStrategy.getChannelId() == 16) {
                    if (!winStrategy.resultNotified) {
                        winStrategy.resultNotified = true;
                        AdStrategy winStrategy1 = prepareStrategy;
                        Map<String, Object> lossInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy1, winStrategy1, winStrategy);
                        lossInfo.putAll(winStrategy.getBidExtras());
                        winAdapter.notifyAdapterBiddingResult(false, prepareStrategy.getEcpm(), lossInfo);
                    }
                }
            }

        } catch (Exception ignore) {
        }
    }

    public ConcurrentHashMap<String, WMAdBaseAdapter>  getAdapterMap(){
        return adapterMap;
    }

    /**
     * Builds a JSON list of single-entry maps, each mapping a key to its error text: this
     * controller's adapter errors first, then the loader's. Entries with null errors are skipped.
     * Key sets are copied first, so changes to the maps during the walk do not affect iteration.
     * Any failure gives an empty string.
     */
    public String getErrorJson(){
        try {
            List<Map<String,String>> listErrors = new ArrayList<>();
            CopyOnWriteArraySet<String> keys = new CopyOnWriteArraySet<String>(adapterErrors.keySet());
            for (String key : keys) {
                WMAdapterError wmError = adapterErrors.get(key);
                if (wmError != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put(key, wmError.toString());
                    listErrors.add(map);
                }
            }
            if (strategyConfig != null) {
                Map enError = strategyConfig.getAdapterErrors();
                if (enError != null) {
                    if (!enError.isEmpty()) {
                        CopyOnWriteArraySet<String> keys2 = new CopyOnWriteArraySet<String>(enError.keySet());
                        for (String key : keys2) {
                            WMAdapterError wmError = (WMAdapterError) enError.get(key);
                            if (wmError != null) {
                                Map<String, String> map = new HashMap<>();
                                map.put(key, wmError.toString());
                                listErrors.add(map);
                            }
                        }
                    }
                }
            }
            return JSONSerializer.Serialize(listErrors);

        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public StrategyLoader getStrategy() {
        return strategyConfig;
    }

    /**
     * Prefers the SDK's shared handler, and falls back to a lazily created main-looper handler
     * only when there is none.
     */
    public void postToMainThread(Runnable run) {
        if (WindMillAd.sharedAds().getHandler() != null) {
            WindMillAd.sharedAds().getHandler().post(run);
        } else {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(run);
        }
    }

    /**
     * Picks an already-loaded strategy to reuse when bidding is enabled. Each unfiltered strategy
     * whose adapter has loaded and whose integer eCPM is above 0 and at least its bid floor is
     * kept. The kept strategies are sorted by StrategyLoader.compare, and the first is flagged for
     * reuse. An hb-type-1 best is returned after hb_win is reported; any other best must also be
     * ready. Otherwise the result is null.
     */
    public AdStrategy selectReusableStrategy() {
        if (waterfall != null && waterfall.biddingEnabled) {
            if (strategies != null && strategies.size() > 0) {
                ArrayList<AdStrategy> adapters = new ArrayList<>();
                for (int i = 0; i < strategies.size(); i++) {
                    AdStrategy strategy = strategies.get(i);
                    if (isFiltered(strategy)) {
                        continue;
                    }

                    int bidPrice = 0;
                    final WMAdBaseAdapter adapter = getAdapter(strategy);
                    try {
                        bidPrice =(int)Double.parseDouble(strategy.getEcpm());
                    } catch (Exception ignore) {
                    }
                    // The floor check uses the eCPM before currency conversion.
                    if (adapter != null && adapter.isLoadSuccess() && bidPrice >= strategy.getBidFloor() && bidPrice > 0) {
                        try {
                            Float u = strategy.getExchangeRate();
                            double currency = strategy.getCurrencyCoefficient();
                            // Converts the price once, guarded by priceConverted: price "10" with
                            // rate 7.0 and coefficient 1.0 becomes 70.0 for both price and eCPM. A
                            // missing or zero rate or coefficient leaves the price unchanged.
                            if (u != null && u != 0 && currency != 0 && !strategy.priceConverted) {
                                Double finalPrice = Double.parseDouble(strategy.getPrice()) * u * currency;
                                strategy.setPrice(finalPrice+"");
                                strategy.setEcpm(finalPrice+"");
                                strategy.priceConverted = true;
                            }
                        } catch (Exception ignore){}
                        adapters.add(strategy);
                    }
                }
                WMLogUtil.d("超时复用信息: readyList " + adapters.size());
                Collections.sort(adapters, new Comparator<AdStrategy>() {
                    @Override
                    public int compare(AdStrategy o1, AdStrategy o2) {
                        return StrategyLoader.compare(o1, o2);
                    }
                });
                AdStrategy bestStrategy = null;
                if (adapters.size() > 0) {
                    bestStrategy = adapters.get(0);
                    // The reuse flag is set on the best strategy even when the checks below end in
                    // null.
                    bestStrategy.setReuseFlag(1);
                }

                if (bestStrategy != null && bestStrategy.getHbType() == 1) {
                    WMAdBaseAdapter adapter = getAdapter(bestStrategy);
                    if (adapter != null && adapter.isLoadSuccess()) {
                        // The loader is marked reused before the hb win is reported.
                        strategyConfig.setReused(true);
                        reportHbWin(adRequest, bestStrategy, bestStrategy.getLoadId());
                        WMLogUtil.d("超时复用已经Bidding成功的的adapter:" + bestStrategy.getChannelName() + ":" + bestStrategy.getPlacementId());
                        return bestStrategy;
                    }
                } else if (bestStrategy != null && bestStrategy.isReady()) {
                    strategyConfig.setReused(true);
                    return bestStrategy;
                }
            }
        }
        return null;
    }

    /**
     * Loss pass for a bidding timeout, covering every strategy plus the waiting ones. Only
     * hb-type-1 strategies are handled, each at most once through lossReported. Those whose hb
     * state is still 0 get an hb_lose point with sub category time_out.
     */
    public void reportHbTimeoutLoss(WindMillAdRequest adRequest, List<AdStrategy> strategies, String loadId) {
        List<AdStrategy> hbLossList = new ArrayList<>();
        hbLossList.addAll(strategies);
        if (waterfall != null && waterfall.getWaitingStrategies() != null) {
            hbLossList.addAll(waterfall.getWaitingStrategies());
        }
        if (hbLossList.size() > 0) {
            for (int i = 0; i < hbLossList.size(); i++) {
                final AdStrategy lossStrategy = hbLossList.get(i);
                //只上报hb，去重
                if (lossStrategy.getHbType() == 1 && !lossStrategy.lossReported) {
                    lossStrategy.lossReported = true;
                    if(TextUtils.isEmpty(lossStrategy.getLoadId())){
                        lossStrategy.setLoadId(loadId);
                    }

                    //未上报hb结果的，此处按超时上报
                    if (lossStrategy.getHbState() == 0) {
                        PointReporter.report("hb_lose", adRequest, lossStrategy, strategyConfig, new PointReporter.ExtraCallback() {
                            @Override
                            public void onAddExtra(Object data) {
                                if (data instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) data;
                                    point.setSub_category("time_out");
                                    point.setLoad_id(loadId);
                                    if (lossStrategy.getHbResponse() != null) {
                                        point.setHb_id(lossStrategy.getHbResponse().getHbId());
                                    }
                                }
                            }
                        });
                    }
                    // An s2s loser sends its stored loss URL unchanged, with no price macro
                    // filled, and then clears it.
                    if (lossStrategy.isS2sBid() && lossStrategy.getHbResponse() != null) {
                        String loseUrl = lossStrategy.getHbResponse().getLossUrl();
                        WMLogUtil.d("----------getHbResponse loseUrl " + loseUrl + " ");
                        lossStrategy.getChannelId();
                        S2sResultSender.send(loseUrl, "lose", lossStrategy, adRequest);
                        lossStrategy.getHbResponse().setLossUrl("");
                    }
                }


            }
        }
    }
    /**
     * Reports hb_lose low_price points when their hb state is 0. Covered are hb-type-1 strategies
     * after the winner in strategies with a strictly lower price, plus the waiting strategies. It
     * reads lossReported but never sets it, so a later notifyLossResults or reportHbTimeoutLoss
     * still handles the same strategies. winStrategy must be non-null, because it is logged first.
     */
    public void reportLowPriceLoss(final WindMillAdRequest adRequest, List<AdStrategy> strategies, final AdStrategy winStrategy, final String loadId) {
        WMLogUtil.i("-------s2sLossTracking " + winStrategy.getPlacementId());
        List<AdStrategy> lowPriceList = new ArrayList<>();
        if (strategies != null && strategies.size() > 0) {
            int startPos = strategies.indexOf(winStrategy);
            if (startPos != -1) {
                //胜者后面价格更低的hb策略
                for (int i = startPos + 1; i < strategies.size(); i++) {

                    AdStrategy lossStrategy = strategies.get(i);
                    String aStr = lossStrategy.getPrice();
                    String bStr = winStrategy.getPrice();
                    boolean isLowPrice = false;
                    try {
                        // For a winner priced "500", a later hb strategy at "320" is added; one at
                        // an equal or unparseable price is not.
                        if (Double.parseDouble(aStr) < Double.parseDouble(bStr)) {
                            isLowPrice = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (lossStrategy.getHbType() == 1 && isLowPrice) {
                        lowPriceList.add(lossStrategy);
                    }
                }
            }
        }
        if (waterfall != null && waterfall.getWaitingStrategies() != null) {
            lowPriceList.addAll(waterfall.getWaitingStrategies());
        }
        if (lowPriceList.size() > 0) {
            for (int i = 0; i < lowPriceList.size(); i++) {
                final AdStrategy lossStrategy = lowPriceList.get(i);
                if (lossStrategy.getHbType() == 1 && !lossStrategy.lossReported) {
                    if(TextUtils.isEmpty(lossStrategy.getLoadId())){
                        lossStrategy.setLoadId(loadId);
                    }
                    //上报hb_lose---低价
                    if (lossStrategy.getHbState() == 0) {
                        PointReporter.report("hb_lose", adRequest, lossStrategy, strategyConfig, new PointReporter.ExtraCallback() {
                            @Override
                            public void onAddExtra(Object data) {
                                if (data instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) data;
                                    point.setSub_category("low_price");
                                    point.setLoad_id(loadId);
                                    point.setWin_platform(winStrategy.getChannelName());
                                    point.setHigher_price(String.valueOf(winStrategy.getEcpm()));
                                    if (lossStrategy.getHbResponse() != null) {
                                        point.setHb_id(lossStrategy.getHbResponse().getHbId());
                                    }
                                }
                            }
                        });
                    }

                }
            }
        }
    }
}
