/*
 * Starts each of the two callback activities with an intent that names it within the app package
 * and carries _wxapi_command_type set to 1. It then expects each activity to be finishing as soon
 * as setup has run.
 */
package com.cytera.usapp.wxapi;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackTest {

    @Test
    public void loginAndPayCallbacksOpenFromWeChatAndFinish() {
        for (Class<? extends Activity> page : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent fromWeChat = new Intent().setClassName("com.cytera.usapp", page.getName()).putExtra("_wxapi_command_type", 1);
            assertTrue(Robolectric.buildActivity(page, fromWeChat).setup().get().isFinishing());
        }
    }
}
