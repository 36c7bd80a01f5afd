/*
 * Checks that ShortcutBadge keeps its count and badges it through the launcher Page.huaweiLauncher
 * installs; no manufacturer is set.
 */
package com.ba.shortcut_badge;

import com.alibaba.fastjson.JSONObject;
import com.cytera.usapp.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShortcutBadgeTest {

    @Test
    public void applyCountKeepsAndBadgesTheGivenOrNextCountAndClearCountRemovesIt() throws Exception {
        Page.huaweiLauncher();
        ShortcutBadge badge = Page.module("ShortcutBadge");

        badge.applyCount(JSONObject.parseObject("{\"badgeCount\":5}"));
        assertEquals(5, Page.Badges.last.getInt("badgenumber"));
        // Null options take the next count, one more than the kept 5, which gives 6; clearCount
        // sets the badge and the kept count to 0.
        badge.applyCount(null);
        assertEquals(6, Page.Badges.last.getInt("badgenumber"));
        assertEquals(6, badge.getBadgeCount());

        badge.clearCount();
        assertEquals(0, Page.Badges.last.getInt("badgenumber"));
        assertEquals(0, badge.getBadgeCount());
    }
}
