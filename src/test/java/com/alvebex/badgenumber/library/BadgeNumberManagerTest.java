/*
 * Checks each branch of BadgeNumberManager.setBadgeNumber by faking Build.MANUFACTURER. The
 * provider branch is read back from Page.Badges, and the broadcast branch from the broadcasts the
 * application recorded. The maker the second condition excludes must leave both empty.
 */
package com.alvebex.badgenumber.library;

import android.app.Application;
import android.content.Intent;

import com.cytera.usapp.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgeNumberManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts only broadcasts with the badge action, out of all those the application's shadow
     * recorded.
     */
    private List<Intent> badgeBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())).toList();
    }

    @Test
    public void makersBranches() {
        Page.huaweiLauncher();
        // The upper-case manufacturer still takes the provider branch, because the match ignores
        // case.
        ShadowBuild.setManufacturer("HONOR");
        BadgeNumberManager.from(app).setBadgeNumber(4);
        assertEquals(4, Page.Badges.last.getInt("badgenumber"));
        assertEquals("com.cytera.usapp", Page.Badges.last.getString("package"));

        // Cleared so that a provider call in the next step would show up.
        Page.Badges.last = null;
        ShadowBuild.setManufacturer("Xiaomi");
        BadgeNumberManager.from(app).setBadgeNumber(5);
        assertNull(Page.Badges.last);
        assertTrue(badgeBroadcasts().isEmpty());

        ShadowBuild.setManufacturer("samsung");
        BadgeNumberManager.from(app).setBadgeNumber(6);
        // get(0) is this step's broadcast, because the earlier steps sent none.
        Intent sent = badgeBroadcasts().get(0);
        assertEquals(6, sent.getIntExtra("badge_count", -1));
        assertEquals("com.cytera.usapp", sent.getStringExtra("badge_count_package_name"));
        assertEquals("io.dcloud.PandoraEntry", sent.getStringExtra("badge_count_class_name"));
        assertNull(Page.Badges.last);
    }

    /**
     * Page.huaweiLauncher is not called here, so no provider answers; the test still expects no
     * broadcast, because the provider branch has no fallback.
     */
    @Test
    public void aMissingHuaweiLauncherLeavesTheBadgeUnset() {
        ShadowBuild.setManufacturer("HUAWEI");
        BadgeNumberManager.from(app).setBadgeNumber(1);
        assertTrue(badgeBroadcasts().isEmpty());
    }
}
