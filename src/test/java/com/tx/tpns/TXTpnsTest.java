/*
 * Drives the TXTpns module as a page would, through Page.module and Page.Callback, and checks each
 * answer in the form the page's script receives after a fastjson round trip. The tests cover
 * registration, tags, accounts and attributes, local notifications and channels, badges, the
 * maker's own push token, listeners and the screen-on page. Answers built by OperateCallback
 * subclasses have code, type and either data or msg. Several tests compare whole objects, so an
 * extra or a missing key fails them. Page.idle, or idling the looper, lets posted work such as
 * broadcasts run before results are read.
 */
package com.tx.tpns;

import a.c.a.PushState;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cytera.usapp.Page;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushTextMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TXTpnsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private TXTpns tpns;

    /**
     * PushState is one static instance that outlives a test, as do screenOnPages and the
     * notification callback set on XGPushManager. Page.freshPush clears them, so listeners, tokens
     * or pending messages from an earlier test cannot reach this one. A new module is then created
     * for each test.
     */
    @Before
    public void setUp() throws Exception {
        Page.freshPush();
        tpns = Page.module("TXTpns");
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Registers with empty options and returns the answer as the page's script sees it. Tests that
     * change tags, accounts or attributes call it first, because those operations need a device
     * token.
     */
    private JSONObject registered() {
        Page.Callback callback = new Page.Callback();
        tpns.registerPush(new JSONObject(), callback);
        return callback.json();
    }

    @Test
    public void registerPushAnswersTheTokenAndUnregisterPushForgetsIt() {
        JSONObject answer = registered();
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("registerPush", answer.getString("type"));
        // data holds the token, and a second registration must answer with the same one.
        assertNotNull(answer.getString("data"));
        assertEquals(answer.getString("data"), registered().getString("data"));

        Page.Callback unregistered = new Page.Callback();
        tpns.unregisterPush(unregistered);
        // Whole-object equality means a successful unregister carries no data value, since a null
        // is dropped by the round trip.
        assertEquals(json("{\"code\":0,\"type\":\"unregisterPush\"}"), unregistered.json());
        tpns.unregisterPush(unregistered);
        // A second unregister, with no token left, fails with ERROR_UNREGISTERED on the same
        // callback; json() reads only the last answer.
        assertEquals(XGPushManager.ERROR_UNREGISTERED, unregistered.json().getIntValue("code"));
    }

    @Test
    public void tagsAreAppendedReplacedDeletedAndCleared() {
        registered();
        Page.Callback tags = new Page.Callback();
        // Each tag call answers with the full tag set after it: appending a and b gives [a, b],
        // clearAndAppendTags with c and d replaces them with [c, d], deleting c leaves [d], and
        // clearing leaves [].
        tpns.appendTags(json("{\"tags\":[\"a\",\"b\"]}"), tags);
        assertEquals(List.of("a", "b"), tags.json().getJSONArray("data"));
        tpns.clearAndAppendTags(json("{\"tags\":[\"c\",\"d\"]}"), tags);
        assertEquals(List.of("c", "d"), tags.json().getJSONArray("data"));
        tpns.delTags(json("{\"tags\":[\"c\"]}"), tags);
        assertEquals(List.of("d"), tags.json().getJSONArray("data"));
        tpns.clearTags(tags);
        assertEquals(List.of(), tags.json().getJSONArray("data"));
        assertEquals("clearTags", tags.json().getString("type"));

        // Options without tags fail with ERROR_NOTHING_GIVEN, and the answer comes through
        // OperateCallback.onFail, so it has msg and the operation's type instead of data.
        tpns.appendTags(new JSONObject(), tags);
        assertEquals(XGPushManager.ERROR_NOTHING_GIVEN, tags.json().getIntValue("code"));
        assertEquals("appendTags", tags.json().getString("type"));
        assertNotNull(tags.json().getString("msg"));
    }

    @Test
    public void accountsAreUpsertedDeletedByTypeAndCleared() {
        registered();
        Page.Callback accounts = new Page.Callback();
        // Keys are account types written as strings, while delAccounts takes them as numbers in
        // keys. So [0] removes first and leaves {"1":"second"}, and clearAccounts then leaves {}.
        tpns.upsertAccounts(json("{\"0\":\"first\",\"1\":\"second\"}"), accounts);
        assertEquals(json("{\"0\":\"first\",\"1\":\"second\"}"), accounts.json().getJSONObject("data"));
        tpns.delAccounts(json("{\"keys\":[0]}"), accounts);
        assertEquals(json("{\"1\":\"second\"}"), accounts.json().getJSONObject("data"));
        assertEquals("delAccounts", accounts.json().getString("type"));
        tpns.clearAccounts(accounts);
        assertEquals(new JSONObject(), accounts.json().getJSONObject("data"));
    }

    @Test
    public void attributesAreUpsertedReplacedDeletedAndCleared() {
        registered();
        Page.Callback attributes = new Page.Callback();
        // As with tags, each answer is the whole attribute map after the call.
        // clearAndAppendAttributes drops a and b before adding c and d, and delAttributes names
        // the keys to remove in its attributes array.
        tpns.upsertAttributes(json("{\"a\":\"1\",\"b\":\"2\"}"), attributes);
        assertEquals(json("{\"a\":\"1\",\"b\":\"2\"}"), attributes.json().getJSONObject("data"));
        tpns.clearAndAppendAttributes(json("{\"c\":\"3\",\"d\":\"4\"}"), attributes);
        assertEquals(json("{\"c\":\"3\",\"d\":\"4\"}"), attributes.json().getJSONObject("data"));
        tpns.delAttributes(json("{\"attributes\":[\"c\"]}"), attributes);
        assertEquals(json("{\"d\":\"4\"}"), attributes.json().getJSONObject("data"));
        tpns.clearAttributes(attributes);
        assertEquals(new JSONObject(), attributes.json().getJSONObject("data"));
        assertEquals("clearAttributes", attributes.json().getString("type"));
    }

    /**
     * There is no registered() call here, so without a device token each operation fails with
     * ERROR_UNREGISTERED. onFail never puts data, and the size check shows that clearAccounts
     * answers exactly once.
     */
    @Test
    public void operationsBeforeRegistrationReachThePageAsFailures() {
        Page.Callback tags = new Page.Callback();
        tpns.appendTags(json("{\"tags\":[\"a\"]}"), tags);
        assertEquals(XGPushManager.ERROR_UNREGISTERED, tags.json().getIntValue("code"));
        assertFalse(tags.json().containsKey("data"));
        Page.Callback accounts = new Page.Callback();
        tpns.clearAccounts(accounts);
        assertEquals(json("{\"code\":" + XGPushManager.ERROR_UNREGISTERED + ",\"msg\":\"no device token: registerPush first\",\"type\":\"clearAccounts\"}"),
                accounts.json());
        assertEquals(1, accounts.data.size());
    }

    @Test
    public void localNotificationsShowNowOrAtTheirTimeUnlessCleared() {
        // With no date the notification is posted at once; the returned id, cast to int, is the id
        // the notification manager's shadow files it under.
        int now = (int) tpns.addLocalNotification(json("{\"title\":\"Now\",\"content\":\"at once\"}"));
        assertEquals("Now", shadowOf(shadowOf(notifications).getNotification(now)).getContentTitle());

        // 86_400_000 ms is one day, so the date is tomorrow's, in yyyyMMdd. With hour 09 and min
        // 30 the time falls inside the two days the looper is then idled for, and nothing is
        // posted before that.
        String tomorrow = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86_400_000L));
        int later = (int) tpns.addLocalNotification(json("{\"title\":\"Later\",\"date\":\"" + tomorrow + "\",\"hour\":\"09\",\"min\":\"30\"}"));
        assertNull(shadowOf(notifications).getNotification(later));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        assertEquals("Later", shadowOf(shadowOf(notifications).getNotification(later)).getContentTitle());

        // This one is scheduled for tomorrow at 10 with no min. clearLocalNotifications must
        // remove it before its time, so idling two days still posts nothing under its id.
        int dropped = (int) tpns.addLocalNotification(json("{\"title\":\"Dropped\",\"date\":\"" + tomorrow + "\",\"hour\":\"10\"}"));
        tpns.clearLocalNotifications();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        assertNull(shadowOf(notifications).getNotification(dropped));
    }

    @Test
    public void notificationsAreCancelledChannelsCreatedAndTheCallbackSeesEachOne() {
        Page.Callback done = new Page.Callback();
        // The two posts get different ids, so cancelling the first by id leaves the second in
        // place; the answer carries only code 0 and the type.
        int first = (int) tpns.addLocalNotification(json("{\"title\":\"One\"}"));
        int second = (int) tpns.addLocalNotification(json("{\"title\":\"Two\"}"));
        tpns.cancelNotifaction(json("{\"id\":" + first + "}"), done);
        assertEquals(json("{\"code\":0,\"type\":\"cancelNotifaction\"}"), done.json());
        assertNull(shadowOf(notifications).getNotification(first));
        assertNotNull(shadowOf(notifications).getNotification(second));
        tpns.cancelAllNotifaction(done);
        assertEquals("cancelAllNotifaction", done.json().getString("type"));
        // cancelAllNotifaction leaves no notification at all.
        assertEquals(0, shadowOf(notifications).size());

        // A null callback is accepted. enableVibration gives a channel that vibrates and has no
        // sound, and importance 2 equals NotificationManager.IMPORTANCE_LOW, so the quiet channel
        // keeps that level.
        tpns.createNotificationChannel(json("{\"channelId\":\"news\",\"channelName\":\"News\",\"enableVibration\":true}"), null);
        assertTrue(notifications.getNotificationChannel("news").shouldVibrate());
        assertNull(notifications.getNotificationChannel("news").getSound());
        tpns.createNotificationChannel(json("{\"channelId\":\"quiet\",\"channelName\":\"Quiet\",\"tpns\":false,\"importance\":2}"), null);
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("quiet").getImportance());

        Page.Callback received = new Page.Callback();
        tpns.addReceiveNotificationListener(received);
        // With a receive listener set, the next notification after setNotifactionCallback answers
        // in the handleNotify shape that NotifyCallback builds. customContent is null and is
        // dropped by the round trip, and the notification is still posted.
        tpns.setNotifactionCallback();
        int shown = (int) tpns.addLocalNotification(json("{\"title\":\"Hooked\",\"content\":\"text\"}"));
        assertEquals(json("{\"title\":\"Hooked\",\"content\":\"text\",\"type\":\"handleNotify\"}"), received.json());
        assertNotNull(shadowOf(notifications).getNotification(shown));
    }

    @Test
    public void setBadgeNumAndResetBadgeNumSetTheBadge() {
        Page.huaweiLauncher();
        Page.Callback done = new Page.Callback();
        // Page.huaweiLauncher makes Page.Badges record the count, so num 7 arrives as badgenumber
        // 7. This answer uses errCode and an empty msg instead of code, and whole-object equality
        // holds it to exactly those keys.
        tpns.setBadgeNum(json("{\"num\":7}"), done);
        assertEquals(7, Page.Badges.last.getInt("badgenumber"));
        assertEquals(json("{\"errCode\":0,\"msg\":\"\",\"type\":\"setBadgeNum\"}"), done.json());
        // resetBadgeNum sets the badge to 0.
        tpns.resetBadgeNum(done);
        assertEquals(0, Page.Badges.last.getInt("badgenumber"));
        assertEquals("resetBadgeNum", done.json().getString("type"));
    }

    @Test
    public void otherPushTokenIsTheMakersRegistrationWhileOtherPushIsOn() {
        ShadowBuild.setManufacturer("Xiaomi");
        // TPNS_AppProxy.onCreate is run by hand on the application and debug is then enabled;
        // before registerPush there is no maker token.
        new TPNS_AppProxy().onCreate(app);
        tpns.enableDebug(true);
        assertNull(tpns.getOtherPushToken());
        registered();
        // idle() runs what registration posted to the main looper. Only then is the token set, and
        // for this maker it equals getMiPushToken.
        Page.idle();
        assertNotNull(tpns.getOtherPushToken());
        assertEquals(tpns.getMiPushToken(), tpns.getOtherPushToken());
        // Turning other push off makes getOtherPushToken answer null again.
        tpns.enableOtherPush(false);
        assertNull(tpns.getOtherPushToken());
    }

    @Test
    public void listenersGetShownClickedAndTextMessagesAtOnceOrWhenTheyCome() throws Exception {
        int id = (int) tpns.addLocalNotification(json("{\"title\":\"Hi\",\"content\":\"there\"}"));
        Page.idle();
        // With no receive listener yet, the shown-notification message waits in
        // PushState.pendingReceived after idle; that is a single field, not a list.
        assertEquals("onNotificationShowedResult", PushState.getInstance().pendingReceived.getString("type"));
        Page.Callback received = new Page.Callback();
        // Adding the listener delivers the waiting message at once and clears the field. msgId is
        // the notification id as a string, and channel is 0.
        tpns.addReceiveNotificationListener(received);
        assertEquals(json("{\"title\":\"Hi\",\"content\":\"there\",\"msgId\":\"" + id + "\",\"channel\":0,\"type\":\"onNotificationShowedResult\"}"), received.json());
        assertNull(PushState.getInstance().pendingReceived);

        Notification shown = shadowOf(notifications).getNotification(id);
        // Two clicks arrive before any open listener exists, and both are kept; idle lets their
        // handling run.
        shown.contentIntent.send();
        shown.contentIntent.send();
        Page.idle();
        Page.Callback opened = new Page.Callback();
        tpns.addOpenNotificationListener(opened);
        // Adding the listener hands over both kept clicks, the last being a clicked result titled
        // Hi.
        assertEquals(2, opened.data.size());
        assertEquals("onNotificationClickedResult", opened.json().getString("type"));
        assertEquals("Hi", opened.json().getString("title"));
        // Adding it again hands nothing new over, so the kept clicks are not delivered twice.
        tpns.addOpenNotificationListener(opened);
        assertEquals(2, opened.data.size());
        // A click while the listener is registered reaches it directly, making 3.
        shown.contentIntent.send();
        Page.idle();
        assertEquals(3, opened.data.size());

        // A text message sent as the push receiver's broadcast, limited to this package, reaches
        // the receive listener after idle as onTextMessage, with customContent kept as the raw
        // JSON string.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_MESSAGE, new XGPushTextMessage("T", "quiet", "{\"k\":1}", 0)));
        Page.idle();
        assertEquals(json("{\"title\":\"T\",\"content\":\"quiet\",\"customContent\":\"{\\\"k\\\":1}\",\"channel\":0,\"type\":\"onTextMessage\"}"), received.json());
    }

    @Test
    public void screenOnOpensTheScreenOnPageAndScreenOffFinishesIt() {
        Page.Callback done = new Page.Callback();
        // screenOn answers at once and starts TX; building TX from that intent runs its onCreate,
        // which lists it in screenOnPages.
        tpns.screenOn(done);
        assertEquals(json("{\"code\":0,\"type\":\"screenOn\"}"), done.json());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TX.class.getName(), started.getComponent().getClassName());
        ActivityController<TX> page = Robolectric.buildActivity(TX.class, started).setup();
        assertTrue(PushState.screenOnPages.containsValue(page.get()));

        // screenOff finishes the listed page, but TX leaves screenOnPages only in onDestroy, so
        // the map is empty only after destroy.
        tpns.screenOff(done);
        assertEquals(json("{\"code\":0,\"type\":\"screenOff\"}"), done.json());
        assertTrue(page.get().isFinishing());
        page.destroy();
        assertTrue(PushState.screenOnPages.isEmpty());
    }
}
