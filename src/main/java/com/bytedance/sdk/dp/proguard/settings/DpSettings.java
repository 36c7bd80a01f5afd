/*
 * Holds one process-wide set of feed, video, style, feature, content and log settings, each
 * starting from a literal default and overwritten when a config arrives. The single instance
 * registers itself as a SettingsListener when it is built. Its parseConfigJson override splits the
 * incoming JSON into six sections, wraps them in a SettingsBundle and passes the bundle to update,
 * which hands each section to a matching private applyConfig overload before the change notifier
 * fires. Callers read the results through getters, many of which turn raw ints into booleans, add
 * units or replace out-of-range values with defaults.
 */
package com.bytedance.sdk.dp.proguard.settings;

import com.bytedance.sdk.dp.proguard.bus.EventCenter;
import com.bytedance.sdk.dp.proguard.config.SettingsListener;
import com.bytedance.sdk.dp.proguard.config.SettingsManager;
import com.bytedance.sdk.dp.proguard.events.PersonalRecEvent;
import com.bytedance.sdk.dp.proguard.events.SettingsChangeNotifier;
import com.bytedance.sdk.dp.proguard.settingsmodel.CommerceConfig;
import com.bytedance.sdk.dp.proguard.settingsmodel.ContentConfig;
import com.bytedance.sdk.dp.proguard.settingsmodel.FeatureConfig;
import com.bytedance.sdk.dp.proguard.settingsmodel.LogConfig;
import com.bytedance.sdk.dp.proguard.settingsmodel.SettingsBundle;
import com.bytedance.sdk.dp.proguard.settingsmodel.StyleConfig;
import com.bytedance.sdk.dp.proguard.settingsmodel.VideoConfig;
import com.bytedance.sdk.dp.utils.JSON;
import com.bytedance.sdk.dp.utils.PrefsHelper;
import com.bytedance.sdk.dp.utils.StrUtils;
import com.bytedance.sdk.openadsdk.core.component.reward.business.s.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lazily created singleton whose fields keep either their initial literals or the last value
 * applied from a config section; no applyConfig overload writes a field that another one also
 * writes.
 */
public class DpSettings implements SettingsListener {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private volatile static DpSettings sInstance;
    private int tabCountA = 4;
    private int tabCountB = 5;
    private int tabCountC = 5;
    private int pageCountA = 4;
    private int pageCountB = 5;
    private int pageCountC = 5;
    private int sizeA = 4;

    private int sizeB = 5;
    private int sizeC = 5;
    private int delayA = 3;
    private int delayB = 3;
    private int delayC = 3;
    private int limitA = 4;
    private int limitB = 5;
    private int limitC = 5;
    private int modeA = 1;
    private int modeB = 3;
    private int modeC = 3;
    private int windowA = 3;
    private int windowB = 3;
    private int windowC = 3;
    private int commerceCode = 0;
    /**
     * A value of -1 or less makes getMaxCacheBytesA return its fixed fallback; any other value is
     * multiplied by 1024 there.
     */
    private int maxCacheBytesA = -1;
    /**
     * Multiplied by 1024 in getMaxCacheBytesB, so the default 800 becomes 819200.
     */
    private int maxCacheBytesB = 800;
    private int maxCacheBytesC = 800;
    private int maxCacheBytesD = 800;
    private int maxCacheBytesE = 800;
    /**
     * getScreenWidth returns 1440 whenever this is negative; zero is passed through unchanged.
     */
    private int screenWidth = 1440;
    private int specialMode = 1;
    /**
     * Must stay positive: applyConfig(ContentConfig) replaces zero or negative incoming values
     * with this same 25.
     */
    private int pageStartIndex = 25;
    /**
     * Same rule as pageStartIndex: a non-positive incoming value resets this to 400.
     */
    private int pageLimitSize = 400;
    /**
     * Kept in the range (0, 1]; an incoming value outside that range resets it to 0.4.
     */
    private double pageRatio = 0.4;
    private long pollIntervalMs = 3000;
    private String primaryColor = "#f04142";
    private String secondaryColor = "#f04142";
    private String accentColor = "#f04142";
    private String backgroundColor = "#fff2f2";
    private String buttonColor = "#f04142";
    private String titleColor = "#222222";
    private String shadowColor = "#0a202225";
    private String iconColor = "#ffffff";
    private String errorColor = "#ec494c";
    private String subtitleColor = "#222222";
    private String hintColor = "#999999";
    private String captionColor = "#999999";
    private String highlightColor = "#FA3E40";
    private String fallbackColor = "#000000";
    private int maxItemCount = 24;
    private int refreshFlag = 0;
    private int guideFlag = 0;

    private int pageSize = 60;
    private int tabMode = 2;
    private int commerceFlag = 1;
    private int feedTypeCode = 0;
    /**
     * Stored in seconds; getRequestTimeoutMs multiplies by 1000, so the default 2 comes out as
     * 2000.
     */
    private int requestTimeoutSec = 2;
    private int ruleFlagA = -1;
    private int timeoutA = -1;
    private int timeoutB = -1;
    private int refreshInterval = -1;
    private int  preloadCount = -1;
    private int liveFlag = 1;
    private int cacheLimit = 60;
    private int retryDelay = 0;
    private long totalDuration = 0;
    private long loadTimeout = 7000;
    private long cacheTimeout = 5000;
    private long showTimeout = 7000;
    private long hideTimeout = 12000;
    private long resumeTimeout = 14000;
    private boolean timeoutEnabled = false;
    private long idleTimeout = 3000;
    private long pauseTimeout = 5000;
    private int bufferSize = 16;
    private boolean customEnabled = false;
    private int sceneType = 0;
    private int stateCode = -1;
    private int levelA = 60;
    private int levelB = 30;
    private int titleSizeA = 17;
    private int titleSizeB = 12;
    private int titleSizeE = 15;
    private int titleSizeF = 15;
    private int titleSizeC = 13;
    private int titleSizeD = 14;
    private int titleSizeG = 17;
    private int titleSizeH = 12;
    private int titleSizeI = 12;
    /**
     * Read by getString and written by putString; both are plain HashMap calls with no locking.
     */
    private Map<String, String> stringCache = new HashMap<>();
    private Map<String, String> stringOverrides = new HashMap<>();
    /**
     * Read from PrefsHelper when the instance is built, with 1 when the key is absent;
     * setPersonalRec writes the same key, so a new instance starts from the last value written.
     */
    private int personalRec = PrefsHelper.getDefault().getInt("personalRec", 1);
    private int personalFlag = 0;
    private int extraFlag = 0;
    //feature
    private int loginFlag = 1;
    private int signFlag = 1;
    private int notifyFlag = 1;
    private int searchFlag = 1;
    private int historyFlag = 1;
    private int favoriteFlag = 1;
    private int downloadFlag = 1;
    private int commentFlag = 0;
    private int shareFlag = 1;
    private int likeFlag = 0;
    private int followFlag = 0;
    private int recommendFlag = 0;
    private int tipFlag = 1;
    private int coverFlag = 1;
    private int noAdFlag = 1;
    private int vipFlag = 0;
    private int videoEnabled = 0;
    /**
     * The banner height, width and likeFlag below are all filled from the banner block of the
     * style section, not from the feature section.
     */
    private int bannerHeight = 4;
    private int bannerWidth = 4;
    private int videoBufferA = 16;
    private int videoBufferB = 5;
    /**
     * Also returned by getBannerMargin.
     */
    private int videoBufferC = 8;
    private int videoBufferD = 20;
    private int feedLimit = 70;
    private int feedOffset = 70;
    private int feedStep = 50;
    private int relatedQuality = 1;
    private int retryCount = 1;
    private int cacheFlag = 1;
    private int prefetchFlag = 1;
    private int autoPlayFlag = 1;
    private int styleA = 1;
    private int styleB = 1;
    private List<String> feedTypesDefault;
    /**
     * Both fields start as the same immutable empty list; applyConfig(FeatureConfig) replaces only
     * feedTypesDefault, so feedTypes keeps this initial list.
     */
    private List<String> feedTypes = feedTypesDefault = Collections.emptyList();
    /**
     * A synchronized list that getFeedList hands out as is, so callers hold the live object; the
     * constructor fills it first and a style section with channels clears and refills it in place.
     */
    private List<StyleConfig.Channel> feedCategories = Collections.synchronizedList(new ArrayList<StyleConfig.Channel>());
    /**
     * Keyed by feed type; getFeedList only uses an entry whose value is a JSONObject. The content
     * section replaces the whole map on each update.
     */
    private Map<String, Object> rawExtras = new HashMap<>();
    private List<String> whiteList = new ArrayList<>();
    private List<String> blackList = new ArrayList<>();
    private boolean syncEnabled = true;
    private boolean preloadEnabled = true;
    private boolean initEnabled = true;
    private boolean extraEnabled;
    private int fastModeFlag = 0;
    private int debugFlag = 0;
    private int newUserFlag = 1;
    private int extraModeFlag = 1;

    public static DpSettings getInstance() {
        // The first check avoids locking once the instance exists; the second, under the class
        // lock, stops two threads that both saw null from building two instances.
        if (sInstance == null) {
            synchronized (DpSettings.class) {
                if (sInstance == null) {
                    sInstance = new DpSettings();
                }
            }
        }
        return sInstance;
    }

    public int getTabCountA() {
        return tabCountA;
    }

    public int getTabCountB() {
        return tabCountB;
    }

    public int getTabCountC() {
        return tabCountC;
    }

    public int getPageCountA() {
        return pageCountA;
    }

    public int getPageCountB() {
        return pageCountB;
    }

    public int getPageCountC() {
        return pageCountC;
    }

    public void setRefreshFlag(int refreshFlag) {
        // Negative values and the value already held are both ignored, so refreshFlag only moves
        // to a new non-negative number.
        if (refreshFlag > -1 && this.refreshFlag != refreshFlag) {
            this.refreshFlag = refreshFlag;
        }
    }

    /**
     * Repeats the negative check that setGuideFlag also makes, so calling either one gives the
     * same result.
     */
    public void applyGuideFlag(int guideFlag) {
        if (guideFlag > -1) {
            setGuideFlag(guideFlag);
        }
    }

    public void setGuideFlag(int guideFlag) {
        // Same guard as setRefreshFlag. applyConfig(VideoConfig) writes guideFlag directly and
        // does not go through this check.
        if (guideFlag > -1 && this.guideFlag != guideFlag) {
            this.guideFlag = guideFlag;
        }
    }

    /**
     * Updates the field first, then stores it under "personalRec", then posts a PersonalRecEvent,
     * so any handler that calls getPersonalRec after the post sees the new value.
     */
    public void setPersonalRec(int personalRec) {
        this.personalRec = personalRec;
        PrefsHelper.getDefault().put("personalRec", personalRec);
        EventCenter.getInstance().post(new PersonalRecEvent(personalRec));
    }

    /**
     * Whatever this sets is overwritten by the next feature section, because
     * applyConfig(FeatureConfig) always assigns relatedQuality.
     */
    @Deprecated
    public void setRelatedQuality(int relatedQuality) {
        this.relatedQuality = relatedQuality;
    }

    /**
     * Returns null for a key that putString has never stored, or that was stored with a null
     * value.
     */
    public String getString(String key) {
        return stringCache.get(key);
    }

    public void putExtra(String key, String val) {
        stringOverrides.put(key, val);
    }

    /**
     * The SettingsListener callback. Each of the six sections is read by name and parsed by
     * SettingsParser. The bundle is applied before SettingsChangeNotifier is told of the update,
     * so anything reacting to the notice reads the new values.
     */
    @Override
    public void parseConfigJson(JSONObject json) {
        SettingsBundle settingsData = new SettingsBundle();
        // The update time is stored on the bundle only; no field of this class reads it back.
        settingsData.setUpdateTime(JSON.getLong(json, "update_time"));
        settingsData.setConfig(SettingsParser.parseCommerce(JSON.getJsonObject(json, "commerce")));
        settingsData.setConfig(SettingsParser.parseVideo(JSON.getJsonObject(json, "video")));
        settingsData.setConfig(SettingsParser.parseStyle(JSON.getJsonObject(json, "style")));
        settingsData.setConfig(SettingsParser.parseFeatures(JSON.getJsonObject(json, "features")));
        settingsData.setConfig(SettingsParser.parseContent(JSON.getJsonObject(json, "content")));
        settingsData.setConfig(SettingsParser.parseLog(JSON.getJsonObject(json, "log")));
        // Each applyConfig overload returns early on a null section, so a section that parses to
        // nothing leaves its fields at their current values.
        update(settingsData);

        SettingsChangeNotifier.getInstance().onSettingsUpdated();
    }

    /**
     * Example: if rawExtras maps "video" to a JSONObject, getFeedList("video") parses a fresh
     * channel list from it on every call. For a missing key, or a value that is not a JSONObject,
     * it returns the shared feedCategories list.
     */
    public List<StyleConfig.Channel> getFeedList(String type) {
        JSONObject jsonObject = null;
        // The instanceof test also rejects a null entry, so an absent key ends in the fallback
        // branch.
        if (rawExtras.get(type) instanceof JSONObject) {
            jsonObject = (JSONObject) rawExtras.get(type);
        }
        if (jsonObject == null) {
            return feedCategories;
        }
        return SettingsParser.parseChannels(jsonObject);
    }

    /**
     * Ignores a negative input here, before setRefreshFlag makes the same check.
     */
    public void applyRefreshFlag(int refreshFlag) {
        if (refreshFlag > -1) {
            setRefreshFlag(refreshFlag);
        }
    }

    public void putString(String key, String val) {
        stringCache.put(key, val);
    }

    /**
     * Only the code is taken from the commerce section; commerceFlag, which isCommerceEnabled
     * reads, comes from the video section instead.
     */
    private void applyConfig(CommerceConfig commerceConfig) {
        if (commerceConfig == null) {
            return;
        }
        this.commerceCode = commerceConfig.getCode();
    }

    /**
     * The seven number triples are each replaced only when their group is present, and then all
     * three values of that group change together. The scalar fields that follow are copied every
     * time a video section is present, even when the group config is null.
     */
    private void applyConfig(VideoConfig serverCfg) {
        if (serverCfg == null) {
            return;
        }
        // A null group config skips all seven triples and keeps their current values.
        if (serverCfg.getGroupConfig() != null) {
            if (serverCfg.getGroupConfig().getTabCountGroup() != null) {
                this.tabCountA = serverCfg.getGroupConfig().getTabCountGroup().getFirst();
                this.tabCountB = serverCfg.getGroupConfig().getTabCountGroup().getSecond();
                this.tabCountC = serverCfg.getGroupConfig().getTabCountGroup().getThird();
            }
            if (serverCfg.getGroupConfig().getPageCountGroup() != null) {
                this.pageCountA = serverCfg.getGroupConfig().getPageCountGroup().getFirst();
                this.pageCountB = serverCfg.getGroupConfig().getPageCountGroup().getSecond();
                this.pageCountC = serverCfg.getGroupConfig().getPageCountGroup().getThird();
            }
            if (serverCfg.getGroupConfig().getSizeGroup() != null) {
                this.sizeA = serverCfg.getGroupConfig().getSizeGroup().getFirst();
                this.sizeB = serverCfg.getGroupConfig().getSizeGroup().getSecond();
                this.sizeC = serverCfg.getGroupConfig().getSizeGroup().getThird();
            }
            if (serverCfg.getGroupConfig().getDelayGroup() != null) {
                this.delayA = serverCfg.getGroupConfig().getDelayGroup().getFirst();
                this.delayB = serverCfg.getGroupConfig().getDelayGroup().getSecond();
                this.delayC = serverCfg.getGroupConfig().getDelayGroup().getThird();
            }
            if (serverCfg.getGroupConfig().getLimitGroup() != null) {
                this.limitA = serverCfg.getGroupConfig().getLimitGroup().getFirst();
                this.limitB = serverCfg.getGroupConfig().getLimitGroup().getSecond();
                this.limitC = serverCfg.getGroupConfig().getLimitGroup().getThird();
            }
            if (serverCfg.getGroupConfig().getModeGroup() != null) {
                this.modeA = serverCfg.getGroupConfig().getModeGroup().getFirst();
                this.modeB = serverCfg.getGroupConfig().getModeGroup().getSecond();
                this.modeC = serverCfg.getGroupConfig().getModeGroup().getThird();
            }
            if (serverCfg.getGroupConfig().getWindowGroup() != null) {
                this.windowA = serverCfg.getGroupConfig().getWindowGroup().getFirst();
                this.windowB = serverCfg.getGroupConfig().getWindowGroup().getSecond();
                this.windowC = serverCfg.getGroupConfig().getWindowGroup().getThird();
            }
        }
        this.pageSize = serverCfg.getPageSize();
        // A direct assignment, so unlike setRefreshFlag a negative value from the server is
        // stored; isRefreshEnabled then reports false.
        this.refreshFlag = serverCfg.getRefreshFlag();
        this.guideFlag = serverCfg.getGuideFlag();
        this.tabMode = serverCfg.getTabMode();
        this.specialMode = serverCfg.getSpecialMode();
        this.ruleFlagA = serverCfg.getRuleFlag();
        this.refreshInterval = serverCfg.getRefreshInterval();
        this.preloadCount = serverCfg.getPreloadCount();
        this.liveFlag = serverCfg.getLiveFlag();
        this.cacheLimit = serverCfg.getCacheLimit();
        this.timeoutA = serverCfg.getTimeoutA();
        this.timeoutB = serverCfg.getTimeoutB();
        this.sceneType = serverCfg.getSceneType();
        this.stateCode = serverCfg.getStateCode();
        this.levelA = serverCfg.getLevelA();
        this.levelB = serverCfg.getLevelB();
        this.styleA = serverCfg.getStyleA();
        this.styleB = serverCfg.getStyleB();
        this.commerceFlag = serverCfg.getCommerceFlag();
        this.feedTypeCode = serverCfg.getFeedTypeCode();
        // Kept in seconds here; getRequestTimeoutMs converts it to milliseconds.
        this.requestTimeoutSec = serverCfg.getRequestTimeoutSec();
        this.retryDelay = serverCfg.getRetryDelay();
        this.totalDuration = serverCfg.getTotalDuration();
        this.loadTimeout = serverCfg.getLoadTimeout();
        this.cacheTimeout = serverCfg.getCacheTimeout();
        this.showTimeout = serverCfg.getShowTimeout();
        this.hideTimeout = serverCfg.getHideTimeout();
        this.resumeTimeout = serverCfg.getResumeTimeout();
        this.timeoutEnabled = serverCfg.isTimeoutEnabled();
        this.idleTimeout = serverCfg.getIdleTimeout();
        this.pauseTimeout = serverCfg.getPauseTimeout();
        this.bufferSize = serverCfg.getBufferSize();
        this.customEnabled = serverCfg.isCustomEnabled();
        this.extraEnabled = serverCfg.isExtraEnabled();
    }

    /**
     * The colors, channels, text sizes and banner blocks are each applied only when present.
     * personalFlag and extraFlag are copied every time a style section arrives.
     */
    private void applyConfig(StyleConfig styleConfig) {
        if (styleConfig == null) {
            return;
        }
        // A missing colors block keeps all thirteen colors. fallbackColor is not among them; it
        // comes from the banner block.
        if (styleConfig.getColors() != null) {
            primaryColor = styleConfig.getColors().getPrimaryColor();
            secondaryColor = styleConfig.getColors().getSecondaryColor();
            accentColor = styleConfig.getColors().getAccentColor();
            backgroundColor = styleConfig.getColors().getBackgroundColor();
            buttonColor = styleConfig.getColors().getButtonColor();
            titleColor = styleConfig.getColors().getTitleColor();
            shadowColor = styleConfig.getColors().getShadowColor();
            iconColor = styleConfig.getColors().getIconColor();
            errorColor = styleConfig.getColors().getErrorColor();
            subtitleColor = styleConfig.getColors().getSubtitleColor();
            hintColor = styleConfig.getColors().getHintColor();
            captionColor = styleConfig.getColors().getCaptionColor();
            highlightColor = styleConfig.getColors().getHighlightColor();
        }
        if (styleConfig.getChannels() != null) {
            // Clears the existing list and adds the new channels to it instead of swapping in a
            // new list, so references already handed out by getFeedList see the new channels. An
            // empty incoming list leaves no channels at all.
            feedCategories.clear();
            feedCategories.addAll(styleConfig.getChannels());
        }
        // The nine sizes change only together; a missing text-size block keeps every current size.
        if (styleConfig.getTextSizes() != null) {
            titleSizeA = styleConfig.getTextSizes().getTitleSizeA();
            titleSizeB = styleConfig.getTextSizes().getTitleSizeB();
            titleSizeE = styleConfig.getTextSizes().getTitleSizeE();
            titleSizeC = styleConfig.getTextSizes().getTitleSizeC();
            titleSizeD = styleConfig.getTextSizes().getTitleSizeD();
            titleSizeF = styleConfig.getTextSizes().getTitleSizeF();
            titleSizeG = styleConfig.getTextSizes().getTitleSizeG();
            titleSizeH = styleConfig.getTextSizes().getTitleSizeH();
            titleSizeI = styleConfig.getTextSizes().getTitleSizeI();
        }
        if (styleConfig.getBanner() != null) {
            bannerHeight = styleConfig.getBanner().getBannerHeight();
            bannerWidth = styleConfig.getBanner().getBannerWidth();
            likeFlag = styleConfig.getBanner().getLikeFlag();
            fallbackColor = styleConfig.getBanner().getFallbackColor();
        }
        // Copied whether or not any of the optional blocks above were present.
        personalFlag = styleConfig.getPersonalFlag();
        extraFlag = styleConfig.getExtraFlag();
    }

    /**
     * Every feature field is overwritten whenever a feature section arrives; none of them falls
     * back to its default.
     */
    private void applyConfig(FeatureConfig configFeatures) {
        if (configFeatures == null) {
            return;
        }
        this.loginFlag = configFeatures.getLoginFlag();
        this.signFlag = configFeatures.getSignFlag();
        this.notifyFlag = configFeatures.getNotifyFlag();
        this.searchFlag = configFeatures.getSearchFlag();
        this.historyFlag = configFeatures.getHistoryFlag();
        this.downloadFlag = configFeatures.getDownloadFlag();
        this.favoriteFlag = configFeatures.getFavoriteFlag();
        this.commentFlag = configFeatures.getCommentFlag();
        this.shareFlag = configFeatures.getShareFlag();
        this.followFlag = configFeatures.getFollowFlag();
        this.recommendFlag = configFeatures.getRecommendFlag();
        this.tipFlag = configFeatures.getTipFlag();
        this.coverFlag = configFeatures.getCoverFlag();
        this.noAdFlag = configFeatures.getNoAdFlag();
        this.vipFlag = configFeatures.getVipFlag();
        // The incoming lists replace the current ones as they are, and getWhiteList and
        // getBlackList later return these same objects.
        this.whiteList = configFeatures.getWhiteList();
        this.blackList = configFeatures.getBlackList();
        this.relatedQuality = configFeatures.getRelatedQuality();
        this.retryCount = configFeatures.getRetryCount();
        this.pollIntervalMs = configFeatures.getPollIntervalMs();
        this.maxItemCount = configFeatures.getMaxItemCount();
        // Only feedTypesDefault is updated here; feedTypes keeps the list it started with.
        this.feedTypesDefault = configFeatures.getFeedTypes();
        this.prefetchFlag = configFeatures.getPrefetchFlag();
        this.cacheFlag = configFeatures.getCacheFlag();
        this.autoPlayFlag = configFeatures.getAutoPlayFlag();
        this.syncEnabled = configFeatures.isSyncEnabled();
        this.preloadEnabled = configFeatures.isPreloadEnabled();
        this.fastModeFlag = configFeatures.getFastModeFlag();
        this.extraModeFlag = configFeatures.getExtraModeFlag();
        this.initEnabled = configFeatures.isInitEnabled();
        this.debugFlag = configFeatures.getDebugFlag();
    }

    /**
     * Handles the content section, which carries the video buffers, cache sizes, screen width,
     * paging values and per-type raw extras.
     */
    private void applyConfig(ContentConfig videoConfig) {
        if (videoConfig == null) {
            return;
        }
        this.videoBufferA = videoConfig.getVideoBufferA();
        this.videoBufferB = videoConfig.getVideoBufferB();
        this.videoBufferC = videoConfig.getVideoBufferC();
        this.videoBufferD = videoConfig.getVideoBufferD();
        // These values are stored before any conversion; the getters multiply them by 1024 or
        // apply the fallback.
        this.maxCacheBytesA = videoConfig.getMaxCacheA();
        this.maxCacheBytesB = videoConfig.getMaxCacheB();
        this.maxCacheBytesC = videoConfig.getMaxCacheC();
        this.maxCacheBytesD = videoConfig.getMaxCacheD();
        this.maxCacheBytesE = videoConfig.getMaxCacheE();
        this.screenWidth = videoConfig.getScreenWidth();
        this.videoEnabled = videoConfig.getVideoEnabled();
        this.newUserFlag = videoConfig.getNewUserFlag();
        // Zero or negative values fall back to 25, so a section that leaves the value at 0 keeps
        // the default rather than 0.
        this.pageStartIndex = videoConfig.getPageStartIndex() > 0 ? videoConfig.getPageStartIndex() : 25;
        this.pageLimitSize = videoConfig.getPageLimitSize() > 0 ? videoConfig.getPageLimitSize() : 400;
        // Accepts only 0 < ratio <= 1. Example: 1.0 is kept, while 0, -0.2 and 1.5 each become
        // 0.4.
        double pr = videoConfig.getPageRatio() > 0 && videoConfig.getPageRatio() <= 1 ? videoConfig.getPageRatio() : 0.4d;
        this.pageRatio = pr;
        // Without raw extras the map is replaced by an empty one, not kept, so per-type channel
        // lists from earlier content sections are dropped and getFeedList falls back to
        // feedCategories for every type.
        if (videoConfig.getRawExtras() != null) {
            this.rawExtras = videoConfig.getRawExtras().getMap();
        } else {
            this.rawExtras = new HashMap<>();
        }
    }

    private void applyConfig(LogConfig logConfig) {
        if (logConfig == null) {
            return;
        }
        // Only the thresholds block is read; if it is absent the three feed values keep their
        // current numbers.
        if (logConfig.getThresholds() != null) {
            feedLimit = logConfig.getThresholds().getFeedLimit();
            feedOffset = logConfig.getThresholds().getFeedOffset();
            feedStep = logConfig.getThresholds().getFeedStep();
        }
    }

    /**
     * Private so getInstance is the only way in. The instance registers itself with
     * SettingsManager as the SettingsListener whose parseConfigJson receives config JSON, then
     * seeds the default channels.
     */
    private DpSettings() {
        SettingsManager.getInstance().register(this);
        registerFeedCategories();
    }

    // 默认频道：显示名称与分类key
    private void registerFeedCategories() {
        // Every call passes feedCategories as its third argument. This runs once, from the
        // constructor, before any style section; a later style section with channels clears the
        // list.
        a_2.v("推荐", "__all__", feedCategories);
        a_2.v("视频", "video", feedCategories);
        a_2.v("热点", "news_hot", feedCategories);
        a_2.v("社会", "news_society", feedCategories);
        a_2.v("娱乐", "news_entertainment", feedCategories);
        a_2.v("科技", "news_tech", feedCategories);
        a_2.v("懂车帝", "news_car", feedCategories);
        a_2.v("财经", "news_finance", feedCategories);
        a_2.v("军事", "news_military", feedCategories);
        a_2.v("体育", "news_sports", feedCategories);
        a_2.v("宠物", "news_pet", feedCategories);
        a_2.v("人文", "news_culture", feedCategories);
        a_2.v("国际", "news_world", feedCategories);
        a_2.v("时尚", "news_fashion", feedCategories);
        a_2.v("游戏", "news_game", feedCategories);
        a_2.v("旅游", "news_travel", feedCategories);
        a_2.v("历史", "news_history", feedCategories);
        a_2.v("探索", "news_discovery", feedCategories);
        a_2.v("美食", "news_food", feedCategories);
        a_2.v("养生", "news_regimen", feedCategories);
        a_2.v("健康", "news_health", feedCategories);
        a_2.v("育儿", "news_baby", feedCategories);
        a_2.v("故事", "news_story", feedCategories);
        a_2.v("美文", "news_essay", feedCategories);
        a_2.v("教育", "news_edu", feedCategories);
        a_2.v("房产", "news_house", feedCategories);
        a_2.v("职场", "news_career", feedCategories);
        a_2.v("摄影", "news_photography", feedCategories);
        a_2.v("动漫", "news_comic", feedCategories);
        a_2.v("星座", "news_astrology", feedCategories);
    }

    /**
     * The fallback literal passed to orDefault repeats the field's initializer, and every color
     * getter follows this pattern; keep both literals equal when changing a default.
     */
    public String getButtonColor() {
        return StrUtils.orDefault(buttonColor, "#f04142");
    }

    public String getTitleColor() {
        return StrUtils.orDefault(titleColor, "#222222");
    }

    public String getShadowColor() {
        return StrUtils.orDefault(shadowColor, "#0a202225");
    }

    public String getIconColor() {
        return StrUtils.orDefault(iconColor, "#ffffff");
    }

    public String getErrorColor() {
        return StrUtils.orDefault(errorColor, "#ec494c");
    }

    public String getSubtitleColor() {
        return StrUtils.orDefault(subtitleColor, "#222222");
    }

    public String getHintColor() {
        return StrUtils.orDefault(hintColor, "#999999");
    }

    public String getCaptionColor() {
        return StrUtils.orDefault(captionColor, "#999999");
    }

    public String getHighlightColor() {
        return StrUtils.orDefault(highlightColor, "#FA3E40");
    }

    public String getFallbackColor() {
        return StrUtils.orDefault(fallbackColor, "#000000");
    }

    public int getTitleSizeA() {
        return titleSizeA;
    }

    public int getTitleSizeB() {
        return titleSizeB;
    }

    public int getTitleSizeC() {
        return titleSizeC;
    }

    public int getTitleSizeD() {
        return titleSizeD;
    }

    public int getTitleSizeE() {
        return titleSizeE;
    }

    public int getTitleSizeF() {
        return titleSizeF;
    }

    public int getTitleSizeG() {
        return titleSizeG;
    }

    public int getTitleSizeH() {
        return titleSizeH;
    }

    public int getTitleSizeI() {
        return titleSizeI;
    }

    public boolean isCommerceEnabled() {
        // Only the exact value 1 counts as enabled; any other number the server sends, including
        // -1, reads as disabled. Most of the flag getters below follow the same rule.
        return this.commerceFlag == 1;
    }

    public int getFeedTypeCode() {
        return feedTypeCode;
    }

    public int getRequestTimeoutMs() {
        // Example: the default 2 seconds gives 2000. The multiply is int arithmetic and stays
        // exact only for values up to 2147483.
        return requestTimeoutSec * 1000;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isTabEnabled() {
        // Enabled only for the value 2, which is the default; 1 or any other number disables it.
        return this.tabMode == 2;
    }

    public boolean isRefreshEnabled() {
        // refreshFlag can be set through setRefreshFlag, applyRefreshFlag or the video section;
        // only 1 reports true.
        return this.refreshFlag == 1;
    }

    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    public int getPreloadCount() {
        return this.preloadCount;
    }

    public boolean isLiveEnabled() {
        return this.liveFlag == 1;
    }

    public int getCacheLimit() {
        return this.cacheLimit;
    }

    public int getTimeoutA() {
        return timeoutA;
    }

    public int getTimeoutB() {
        return timeoutB;
    }

    public int getSceneType() {
        return this.sceneType;
    }

    public int getRetryDelay() {
        return this.retryDelay;
    }

    public long getTotalDuration() {
        return this.totalDuration;
    }

    public long getLoadTimeout() {
        return this.loadTimeout;
    }

    public long getCacheTimeout() {
        return this.cacheTimeout;
    }

    public long getShowTimeout() {
        return this.showTimeout;
    }

    public long getHideTimeout() {
        return this.hideTimeout;
    }

    public long getResumeTimeout() {
        return this.resumeTimeout;
    }

    public boolean isTimeoutEnabled() {
        return this.timeoutEnabled;
    }

    public long getIdleTimeout() {
        return this.idleTimeout;
    }

    public long getPauseTimeout() {
        return this.pauseTimeout;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public boolean isCustomEnabled() {
        return this.customEnabled;
    }

    public int getStateCode() {
        return this.stateCode;
    }

    public int getLevelA() {
        return levelA;
    }

    public int getLevelB() {
        return levelB;
    }

    public int getStyleA() {
        return this.styleA;
    }

    public int getStyleB() {
        return this.styleB;
    }

    public boolean isGuideEnabled() {
        // guideFlag starts at 0, so this is false until setGuideFlag, applyGuideFlag or a video
        // section sets it to 1.
        return this.guideFlag == 1;
    }

    public boolean isPersonalEnabled() {
        // Fed only by the style section; the default 0 reads as disabled.
        return this.personalFlag == 1;
    }

    public int getExtraFlag() {
        return extraFlag;
    }

    public boolean isLoginEnabled() {
        return this.loginFlag == 1;
    }

    public boolean isSignEnabled() {
        return this.signFlag == 1;
    }

    public boolean isNotifyEnabled() {
        return this.notifyFlag == 1;
    }

    public boolean isSearchEnabled() {
        return this.searchFlag == 1;
    }

    public boolean isHistoryEnabled() {
        return this.historyFlag == 1;
    }

    public boolean isFavoriteEnabled() {
        return this.favoriteFlag == 1;
    }

    public boolean isDownloadEnabled() {
        return this.downloadFlag == 1;
    }

    public boolean isCommentEnabled() {
        return this.commentFlag == 1;
    }

    public boolean isShareEnabled() {
        return this.shareFlag == 1;
    }

    public boolean isLikeEnabled() {
        // likeFlag is filled from the banner block of the style section, not from the feature
        // section like the other flags here.
        return this.likeFlag == 1;
    }

    public boolean isFollowEnabled() {
        return this.followFlag == 1;
    }

    public boolean isRecommendEnabled() {
        return this.recommendFlag == 1;
    }

    public boolean isTipEnabled() {
        return this.tipFlag == 1;
    }

    public boolean isCoverEnabled() {
        return this.coverFlag == 1;
    }

    public boolean isNoAdMode() {
        // Unlike the other flags, this tests for 0, so the default noAdFlag of 1 makes it return
        // false.
        return this.noAdFlag == 0;
    }

    public boolean isVipMode() {
        return this.vipFlag == 1;
    }

    public int getBannerHeight() {
        return this.bannerHeight;
    }

    public int getBannerWidth() {
        return this.bannerWidth;
    }

    public int getBannerMargin() {
        // Returns the content section's videoBufferC value, not a banner field; the default is 8.
        return this.videoBufferC;
    }

    public int getFeedLimit() {
        return feedLimit;
    }

    public int getFeedOffset() {
        return feedOffset;
    }

    public int getFeedStep() {
        return feedStep;
    }

    // 小于等于-1时使用默认值500MB
    public int getMaxCacheBytesA() {
        // Example: the default -1 returns the fallback, while 800 returns 819200. The multiply is
        // int arithmetic, so it stays exact only while the stored value is at most 2097151. The
        // four getters below apply the same rule to their own fields.
        return maxCacheBytesA <= -1 ? 524288000 : maxCacheBytesA * 1024;
    }

    public int getMaxCacheBytesB() {
        return maxCacheBytesB <= -1 ? 524288000 : maxCacheBytesB * 1024;
    }

    public int getMaxCacheBytesC() {
        return maxCacheBytesC <= -1 ? 524288000 : maxCacheBytesC * 1024;
    }

    public int getMaxCacheBytesD() {
        return maxCacheBytesD <= -1 ? 524288000 : maxCacheBytesD * 1024;
    }

    public int getMaxCacheBytesE() {
        return maxCacheBytesE <= -1 ? 524288000 : maxCacheBytesE * 1024;
    }

    public int getScreenWidth() {
        // Only negative values fall back; zero is returned as is, unlike pageStartIndex, where
        // zero is also replaced.
        return screenWidth < 0 ? 1440 : screenWidth;
    }

    public boolean isVideoEnabled() {
        return this.videoEnabled == 1;
    }

    public boolean isNewUserMode() {
        return newUserFlag == 1;
    }

    public boolean isSpecialMode() {
        // True only for the value 2; the default specialMode of 1 makes it false.
        return specialMode == 2;
    }

    public int getPersonalRec() {
        // Reflects the value read from PrefsHelper at construction or the last one passed to
        // setPersonalRec.
        return personalRec;
    }

    public List<String> getWhiteList() {
        // Returns the live list itself; after a feature section it is whatever list that section
        // supplied.
        return whiteList;
    }

    public List<String> getBlackList() {
        return blackList;
    }

    public int getPageStartIndex() {
        // Always positive after a content section, because values of zero or less are replaced by
        // 25 on apply.
        return pageStartIndex;
    }

    public int getPageLimitSize() {
        return pageLimitSize;
    }

    public double getPageRatio() {
        // Always within (0, 1] because of the range check in applyConfig(ContentConfig).
        return pageRatio;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    public int getMaxItemCount() {
        return maxItemCount;
    }

    public boolean isCacheEnabled() {
        // Tests for anything but 0, so -1 and every other nonzero value count as enabled, unlike
        // the == 1 flags.
        return this.cacheFlag != 0;
    }

    public boolean isPrefetchEnabled() {
        return this.prefetchFlag == 1;
    }

    public boolean isAutoPlayEnabled() {
        return this.autoPlayFlag == 1;
    }

    public boolean isFastModeEnabled() {
        return this.fastModeFlag == 1;
    }

    public boolean isDebugModeEnabled() {
        return this.debugFlag == 1;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public boolean isInitFlagEnabled() {
        return initEnabled;
    }

    public int getSizeA() {
        return sizeA;
    }

    public int getSizeB() {
        return sizeB;
    }

    public int getSizeC() {
        return sizeC;
    }

    public int getDelayA() {
        return delayA;
    }

    public int getDelayB() {
        return delayB;
    }

    public int getDelayC() {
        return delayC;
    }

    public int getLimitA() {
        return limitA;
    }

    public int getLimitB() {
        return limitB;
    }

    public int getLimitC() {
        return limitC;
    }

    public int getModeA() {
        return modeA;
    }

    public int getModeB() {
        return modeB;
    }

    public int getModeC() {
        return modeC;
    }

    public int getWindowA() {
        return windowA;
    }

    public int getWindowB() {
        return windowB;
    }

    public int getWindowC() {
        return windowC;
    }

    /**
     * Passes each of the six sections to its overload; each overload returns early on null, and
     * since no two of them write the same field, their order does not change the result. The
     * bundle itself must not be null, because its getters are called directly.
     */
    public void update(SettingsBundle updateRequest) {
        applyConfig(updateRequest.getCommerce());
        applyConfig(updateRequest.getVideo());
        applyConfig(updateRequest.getStyle());
        applyConfig(updateRequest.getFeatures());
        applyConfig(updateRequest.getContent());
        applyConfig(updateRequest.getLog());
    }

    /**
     * Same orDefault pattern as the other color getters; the literal must match the initializer of
     * primaryColor.
     */
    public String getPrimaryColor() {
        return StrUtils.orDefault(primaryColor, "#f04142");
    }

    public String getSecondaryColor() {
        return StrUtils.orDefault(secondaryColor, "#f04142");
    }

    public String getAccentColor() {
        return StrUtils.orDefault(accentColor, "#f04142");
    }

    public String getBackgroundColor() {
        // The fallback here is the lighter "#fff2f2", matching backgroundColor's initializer
        // rather than the shared "#f04142".
        return StrUtils.orDefault(backgroundColor, "#fff2f2");
    }

}
