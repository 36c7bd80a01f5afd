/*
 * Robolectric tests that drive the TXTpns module through each maker's push channel: Xiaomi,
 * Huawei, Meizu, OPPO, vivo and Google. A test fakes the phone's maker with ShadowBuild and runs
 * the app proxy's onCreate, which puts that maker's keys into the PushState singleton. It then
 * calls a register method and lets the vendor's answer arrive, either as a broadcast delivered by
 * idling or as a started service run by hand. Last, it reads the callback's JSON and the module's
 * token getter. Notification clicks are fed in as broadcasts or click activities and must reach
 * the open listener, including clicks made before the listener exists.
 */
package com.tx.tpns;

import a.c.a.GoogleServices;
import a.c.a.PushState;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cytera.usapp.Page;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.taobao.weex.WXSDKInstance;
import com.tencent.android.mipush.XMPushMessageReceiver;
import com.tencent.android.mzpush.MZPushMessageReceiver;
import com.tencent.android.vivopush.VivoPushMessageReceiver;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import io.dcloud.PandoraEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.Serializable;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VendorChannelsTest {

    /**
     * Broadcasts, started services and started activities are all read back through this
     * application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TXTpns tpns;

    @Before
    public void setUp() throws Exception {
        Page.freshPush();
        tpns = Page.module("TXTpns");
    }

    /** The phone is made by maker, and the host starts the application's hooks on it. */
    private void startOn(String maker) {
        // Both the manufacturer and the brand are set before the hooks run, so the keys are chosen
        // for this maker. PushState is a singleton, so keys from an earlier startOn stay in place
        // unless a test clears them.
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(maker);
        new TPNS_AppProxy().onCreate(app);
    }

    /** Android runs the service that the maker's push service started. */
    private void runStartedService(Class<? extends Service> service) {
        // This is the service intent queued by the stub clients (HmsMessaging, FirebaseApp). It
        // carries a "token" or an "error" extra, which the service's onStartCommand reads.
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created, then given one start command (flags 0, startId 1). That command
        // is what hands the token or error to the app's service subclass.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    private void vendorSends(String action, String key, Serializable message) {
        // setPackage limits the broadcast to this app's receivers. Robolectric delivers it on the
        // main looper, so the receiver has not run until the test idles.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(key, message));
        Page.idle();
    }

    private static JSONObject clicked(String ext) {
        // The ext value is pasted raw into JSON text, so it must not hold a double quote or
        // backslash. For example, clicked("from-vivo") gives
        // {"ext":"from-vivo","type":"onNotificationClickedResult"}. JSONObject equality compares
        // the maps, so key order does not matter.
        return JSON.parseObject("{\"ext\":\"" + ext + "\",\"type\":\"onNotificationClickedResult\"}");
    }

    @Test
    public void theStartGivesEachMakersKeysOnItsPhonesOnly() {
        startOn("Xiaomi");
        assertEquals("YOUR_XIAOMI_APPID", PushState.getInstance().xiaomiAppId);
        assertEquals("YOUR_XIAOMI_APPKEY", PushState.getInstance().xiaomiAppKey);
        startOn("Meizu");
        assertEquals("YOUR_MEIZU_APPID", PushState.getInstance().meizuAppId);
        assertEquals("YOUR_MEIZU_APPKEY", PushState.getInstance().meizuAppKey);
        startOn("OPPO");
        assertEquals("YOUR_OPPO_APPKEY", PushState.getInstance().oppoAppKey);
        assertEquals("YOUR_OPPO_APPSECRET", PushState.getInstance().oppoAppSecret);
        // These fields are cleared so that the later null and equality checks prove what realme
        // and samsung set, not what is left over from earlier calls.
        PushState.getInstance().xiaomiAppId = PushState.getInstance().meizuAppId = PushState.getInstance().oppoAppKey = null;
        // realme is expected to get the OPPO keys, like an OPPO phone.
        startOn("realme");
        assertEquals("YOUR_OPPO_APPKEY", PushState.getInstance().oppoAppKey);
        PushState.getInstance().oppoAppKey = null;
        // samsung gets none of the three keys, so all three cleared fields stay null.
        startOn("samsung");
        assertNull(PushState.getInstance().xiaomiAppId);
        assertNull(PushState.getInstance().meizuAppId);
        assertNull(PushState.getInstance().oppoAppKey);
    }

    @Test
    public void xiaomiRegistersThroughItsReceiver() {
        // Redmi is expected to take the Xiaomi channel. The answer comes as a broadcast, so the
        // next line idles.
        startOn("Redmi");
        Page.Callback callback = new Page.Callback();
        tpns.registerXIAOMI(null, callback);
        Page.idle();
        assertEquals("registerXiaomi", callback.json().getString("type"));
        assertNotNull(callback.json().getString("token"));
        assertEquals(callback.json().getString("token"), tpns.getMiPushToken());
    }

    @Test
    public void huaweiRegistersThroughItsService() {
        startOn("HUAWEI");
        Page.Callback callback = new Page.Callback();
        tpns.registerHUAWEI(null, callback);
        // Huawei's answer is a started service, not a broadcast, so the service is run by hand.
        runStartedService(HUAWEIHmsMessageService.class);
        assertEquals("registerHUAWEI", callback.json().getString("type"));
        assertNotNull(tpns.getHuaWeiToken());
        assertEquals(tpns.getHuaWeiToken(), callback.json().getString("token"));
    }

    @Test
    public void meizuRegistersThroughItsReceiver() {
        startOn("Meizu");
        Page.Callback callback = new Page.Callback();
        tpns.registerMEIZU(null, callback);
        Page.idle();
        assertEquals("registerMEIZU", callback.json().getString("type"));
        assertNotNull(tpns.getMeiZuPushToken());
        assertEquals(tpns.getMeiZuPushToken(), callback.json().getString("token"));
    }

    @Test
    public void oppoRegistersThroughItsCallback() {
        startOn("OPPO");
        Page.Callback callback = new Page.Callback();
        tpns.registerOPPO(null, callback);
        // No idle is needed here, because the OPPO stub calls the callback directly inside
        // register.
        assertEquals("registerOPPO", callback.json().getString("type"));
        assertNotNull(tpns.getOppoToken());
        assertEquals(tpns.getOppoToken(), callback.json().getString("token"));
        // Registering OPPO must also create the "tuikit" notification channel.
        assertNotNull(app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("tuikit"));
    }

    @Test
    public void vivoRegistersThroughItsReceiverAndItsClientKeepsTheId() {
        startOn("vivo");
        Page.Callback callback = new Page.Callback();
        tpns.registerVIVO(null, callback);
        Page.idle();
        assertEquals("registerVIVO", callback.json().getString("type"));
        String token = callback.json().getString("token");
        assertNotNull(token);
        assertEquals(token, tpns.getViVoPushToken());
        // With the stored id cleared, the getter still returns the token, so it falls back to the
        // vivo client's own id.
        PushState.getInstance().vivoRegId = null;
        assertEquals(token, tpns.getViVoPushToken());
    }

    @Test
    public void googleRegistersWithTheAppsFirebaseConfigThroughItsService() throws Exception {
        // There is no startOn here: Google registration is not tied to the phone's maker.
        Page.Callback callback = new Page.Callback();
        tpns.registerGoogle(null, callback);
        runStartedService(GoogleFCMMsgService.class);
        assertEquals("registerGoogle", callback.json().getString("type"));
        assertNotNull(tpns.getGoogleFCMToken());
        // These values come from the app's resources, as the last part of the next test shows by
        // swapping in the system resources.
        assertEquals("YOUR_API_KEY", GoogleServices.config.get("ApiKey"));
        assertEquals("YOUR_MOBILESDK_APP_ID", GoogleServices.config.get("ApplicationId"));
        assertEquals("https://your-project.firebaseio.com", GoogleServices.config.get("DatabaseUrl"));
        assertEquals("YOUR_PROJECT_NUMBER", GoogleServices.config.get("GcmSenderId"));
    }

    @Test
    public void withoutKeysOrTheMakersServiceNoTokenIsKept() throws Exception {
        startOn("samsung");
        Page.Callback xiaomi = new Page.Callback();
        tpns.registerXIAOMI(null, xiaomi);
        Page.idle();
        // On a samsung phone the Xiaomi answer still reaches the callback, but with only its type
        // and no token key.
        assertEquals(JSON.parseObject("{\"type\":\"registerXiaomi\"}"), xiaomi.json());
        assertNull(tpns.getMiPushToken());

        Page.Callback meizu = new Page.Callback();
        tpns.registerMEIZU(null, meizu);
        Page.idle();
        // Meizu's failed status still calls back, just with a null token.
        assertNull(meizu.json().getString("token"));
        assertNull(tpns.getMeiZuPushToken());

        Page.Callback oppo = new Page.Callback();
        tpns.registerOPPO(null, oppo);
        // The OPPO stub reports failure as onRegister(-1, null), which leaves the callback with no
        // data at all.
        assertTrue(oppo.data.isEmpty());
        assertNull(tpns.getOppoToken());

        Page.Callback huawei = new Page.Callback();
        tpns.registerHUAWEI(null, huawei);
        // On a non-Huawei phone the stub sends an "error" extra, so only onTokenError runs and the
        // callback stays empty.
        runStartedService(HUAWEIHmsMessageService.class);
        assertTrue(huawei.data.isEmpty());
        assertNull(tpns.getHuaWeiToken());

        // Only the vivo getter is checked; the callback's content is not asserted.
        tpns.registerVIVO(null, new Page.Callback());
        Page.idle();
        assertNull(tpns.getViVoPushToken());

        PandoraEntry page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        TXTpns withoutConfig = new TXTpns();
        // This context returns the system resources, so the app's Firebase values cannot be found.
        // Registration must then start no Firebase service, which the null check below confirms.
        withoutConfig.mWXSDKInstance = new WXSDKInstance(new ContextWrapper(page) {
            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }
        });
        withoutConfig.registerGoogle(null, new Page.Callback());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void xiaomiVivoAndMeizuClicksReachTheOpenListener() {
        Page.Callback opened = new Page.Callback();
        // Both clicks arrive before any listener exists. They are held and replayed when the
        // listener is added: data.get(0) is the Xiaomi click and the latest entry is the Meizu
        // one.
        MzPushMessage early = new MzPushMessage("Hi", "there", "before-listener");
        vendorSends(MiPushClient.ACTION, XMPushMessageReceiver.EXTRA_CLICKED, new MiPushMessage(Map.of("ext", "xiaomi-early")));
        vendorSends(PushManager.ACTION, MZPushMessageReceiver.EXTRA_CLICKED, early);
        tpns.addOpenNotificationListener(opened);
        assertEquals(clicked("xiaomi-early"), opened.data.get(0));
        // For Meizu the ext is the whole message's toString, not a single field.
        assertEquals(clicked(early.toString()), opened.json());
        vendorSends(MiPushClient.ACTION, XMPushMessageReceiver.EXTRA_CLICKED, new MiPushMessage(Map.of("ext", "from-xiaomi")));
        assertEquals(clicked("from-xiaomi"), opened.json());
        vendorSends(PushClient.ACTION, VivoPushMessageReceiver.EXTRA_CLICKED, new UPSNotificationMessage(Map.of("ext", "from-vivo")));
        assertEquals(clicked("from-vivo"), opened.json());
        MzPushMessage meizu = new MzPushMessage("Hi", "there", "from-meizu");
        vendorSends(PushManager.ACTION, MZPushMessageReceiver.EXTRA_CLICKED, meizu);
        assertEquals(clicked(meizu.toString()), opened.json());
    }

    /** Opens the page with the intent; it hands the click on, opens the app and finishes. */
    private void open(Class<? extends android.app.Activity> page, Intent intent) {
        // Each click page is expected to finish itself during setup and to start PandoraEntry.
        assertTrue(Robolectric.buildActivity(page, intent).setup().get().isFinishing());
        assertEquals("io.dcloud.PandoraEntry", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickPagesHandTheClickOnAndOpenTheApp() {
        Intent im = new Intent(app, IMActivity.class);
        // A click carried as the "ext" extra is kept until a listener is added, then replayed.
        open(IMActivity.class, new Intent(im).putExtra("ext", "kept-until-listener"));
        Page.Callback opened = new Page.Callback();
        tpns.addOpenNotificationListener(opened);
        assertEquals(clicked("kept-until-listener"), opened.json());

        // The vivo click is stored in VIVOPushMessageReceiverImpl.ext. Opening IMActivity with no
        // extras delivers it, after which the stored ext is reset to "".
        vendorSends(PushClient.ACTION, VivoPushMessageReceiver.EXTRA_CLICKED, new UPSNotificationMessage(Map.of("ext", "vivo-kept")));
        open(IMActivity.class, new Intent(im));
        assertEquals(clicked("vivo-kept"), opened.json());
        assertEquals("", VIVOPushMessageReceiverImpl.ext);

        // With Xiaomi as the manufacturer, IMActivity reads the MiPushMessage under "key_message".
        ShadowBuild.setManufacturer("Xiaomi");
        open(IMActivity.class, new Intent(im).putExtra("key_message", new MiPushMessage(Map.of("ext", "xiaomi-message"))));
        assertEquals(clicked("xiaomi-message"), opened.json());
        // A message with no ext gives a result with only its type, without an ext key.
        open(IMActivity.class, new Intent(im).putExtra("key_message", new MiPushMessage(Map.of())));
        assertEquals(JSON.parseObject("{\"type\":\"onNotificationClickedResult\"}"), opened.json());

        // With OPPO as the manufacturer, the click text is read from the "entity" extra.
        ShadowBuild.setManufacturer("OPPO");
        open(IMActivity.class, new Intent(im).putExtra("entity", "oppo-entity"));
        assertEquals(clicked("oppo-entity"), opened.json());

        // DispatchActivity hands on the whole data URI under "url" instead of an ext.
        open(DispatchActivity.class, new Intent(app, DispatchActivity.class).setData(Uri.parse("pushscheme://com.tencent.qcloud.tim/detail?id=7")));
        assertEquals(JSON.parseObject("{\"url\":\"pushscheme://com.tencent.qcloud.tim/detail?id=7\",\"type\":\"onNotificationClickedResult\"}"), opened.json());
    }
}
