/*
 * Starts GMWebviewActivityEx3 under Robolectric with an intent that carries orientation, border
 * colour, user-agent channel, debug flag and i18n info. It then checks that startup copied these
 * into the static GmSettings, NgLog and I18nManager state, and that destroying the activity clears
 * the i18n info.
 */
package com.netease.unisdk.gmbridge5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GMWebviewActivityEx3Test {
    @Test
    public void intentSettingsHoldWhileRunningAndI18nIsClearedOnDestroy() {
        // Seeded with 9 so that the later assertion of 0 shows startup overwrote the margin
        // instead of keeping this value.
        GmSettings.CUTOUT_MARGIN = 9;
        Intent intent = new Intent().putExtra("ORIENTATION", 1).putExtra("BLACK_BORDER_COLOR", "#000000")
                .putExtra("USERAGENT_CHANNEL", "netease").putExtra("NGLOG_ISDEBUG", true)
                .putExtra(GMWebviewActivityEx3.GM_I18N_INFO, new I18nInfo("en"));
        // setup() takes the activity through create, start and resume, so every assertion below
        // sees the state after startup.
        ActivityController<GMWebviewActivityEx3> controller =
                Robolectric.buildActivity(GMWebviewActivityEx3.class, intent).setup();
        assertEquals(1, GmSettings.ORIENTATION);
        assertEquals(0, GmSettings.CUTOUT_MARGIN);
        assertEquals("#000000", GmSettings.CUTOUT_BLACK_BORDER_COLOR);
        assertEquals("netease", GmSettings.USERAGENT_CHANNEL);
        assertTrue(NgLog.isDebug);
        assertEquals("en", I18nManager.getI18nInfo().language);
        // Runs the rest of the lifecycle in order, so the activity's destroy step runs before the
        // i18n info is checked again.
        controller.pause().stop().destroy();
        assertNull(I18nManager.getI18nInfo());
    }
}
