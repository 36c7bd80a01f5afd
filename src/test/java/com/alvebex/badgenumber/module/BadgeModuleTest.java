/*
 * Checks the BadgeModule created by name through Page.module. Build.MANUFACTURER is faked so that
 * badges take the content-provider branch and land in Page.Badges. The tests cover setting and
 * clearing the badge, answering the maker through a page callback, and posting a push notification
 * whose badge builds on the last count set.
 */
package com.alvebex.badgenumber.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cytera.usapp.Page;

import io.dcloud.PandoraEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgeModuleTest {

    private BadgeModule badges;

    /**
     * Each test starts on the provider branch, with Page.Badges.last reset by Page.huaweiLauncher
     * and a module created for a new page.
     */
    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        Page.huaweiLauncher();
        badges = Page.module("BadgeModule");
    }

    @Test
    public void setBadgeShowsTheNumberAndCleanBadgeClearsIt() {
        badges.setBadge(3);
        assertEquals(3, Page.Badges.last.getInt("badgenumber"));
        // The class sent is PandoraEntry, the activity that launches the app.
        assertEquals(PandoraEntry.class.getName(), Page.Badges.last.getString("class"));
        badges.cleanBadge();
        assertEquals(0, Page.Badges.last.getInt("badgenumber"));
    }

    @Test
    public void getManufacturerAnswersThePhonesMaker() {
        Page.Callback callback = new Page.Callback();
        badges.getManufacturer(callback);
        assertEquals("HUAWEI", callback.last());
    }

    /**
     * setBadge(2) followed by one push gives 3, because a push adds one to the running count. The
     * notification is expected under id 1000 on channel my_channel_01, with the given title and
     * content and a content intent that opens PandoraEntry.
     */
    @Test
    public void setPushPostsTheNotificationAndBadgesTheRunningCount() {
        badges.setBadge(2);
        badges.setPush(JSONObject.parseObject("{\"title\":\"Hello\",\"content\":\"New message\"}"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1000);
        assertEquals("my_channel_01", shown.getChannelId());
        assertEquals("Hello", shadowOf(shown).getContentTitle());
        assertEquals("New message", shadowOf(shown).getContentText());
        assertEquals(PandoraEntry.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(3, Page.Badges.last.getInt("badgenumber"));
    }

    @Test
    public void theCountAPushAddsToIsTheLastSetBadgeOrNoneAfterCleanBadge() {
        JSONObject push = JSONObject.parseObject("{\"title\":\"Hello\",\"content\":\"New message\"}");
        // Setting replaces the count rather than adding to it: 2 then 3 leaves 3, and the push
        // gives 4, not 6. cleanBadge sets the count back to 0, so the next push gives 1.
        badges.setBadge(2);
        badges.setBadge(3);
        badges.setPush(push);
        assertEquals(4, Page.Badges.last.getInt("badgenumber"));
        badges.cleanBadge();
        badges.setPush(push);
        assertEquals(1, Page.Badges.last.getInt("badgenumber"));
    }

    @Test
    public void setPushOnXiaomiPutsTheCountOnTheNotificationNotTheLauncher() {
        // The maker is switched after setUp, so the provider is never called and Page.Badges.last
        // stays null, while the notification is still posted under id 1000.
        ShadowBuild.setManufacturer("Xiaomi");
        badges.setPush(JSONObject.parseObject("{\"title\":\"Hello\",\"content\":\"New message\"}"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Hello", shadowOf(shadowOf(manager).getNotification(1000)).getContentTitle());
        assertNull(Page.Badges.last);
    }
}
