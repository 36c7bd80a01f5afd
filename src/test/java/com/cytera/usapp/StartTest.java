/*
 * Checks the start-up under Robolectric. The application must be a DCloudApplication.
 * createModule, reached through Page.module, must return a ShortcutBadge for that registered name.
 * A name with no registration must throw WXException rather than return null.
 */
package com.cytera.usapp;


import com.ba.shortcut_badge.ShortcutBadge;
import com.taobao.weex.common.WXException;

import io.dcloud.application.DCloudApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theStartRegistersTheListedModulesByName() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DCloudApplication);
        assertTrue(Page.module("ShortcutBadge") instanceof ShortcutBadge);
        assertThrows(WXException.class, () -> Page.module("Unlisted"));
    }
}
