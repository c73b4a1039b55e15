/*
 * Robolectric tests for emulator detection, started by a startEmulatorDetect request sent through
 * SdkMgr.ntExtendFunc. Each accepted start sends a JSON reply with a result and also stores that
 * result in the SdkMgr property EmulatorDetectResult. Replies go into a blocking queue, so the
 * test can wait up to a timeout for a reply that may arrive from another thread. Without a game id
 * the start is refused and nothing is reported.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.netease.ntunisdk.base.SdkMgr;

import example.host.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkybuaxwnyTest {
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Robolectric.buildActivity(GameActivity.class).setup();
        SdkMgr.getInst().setExtendFuncListener(replies::add);
    }

    @Test
    public void eachAcceptedStartRunsDetectionAndReportsSoon() throws Exception {
        String start = "{\"methodId\":\"startEmulatorDetect\",\"nonce\":\"n1\"}";
        SdkMgr.getInst().ntExtendFunc(start);
        // With Robolectric's default build fingerprint, detection reports result 0, and the same
        // value is stored in the property.
        JSONObject reply = new JSONObject(replies.poll(5, TimeUnit.SECONDS));
        assertEquals(0, reply.getInt("result"));
        assertEquals(0, SdkMgr.getInst().getPropInt("EmulatorDetectResult", -1));

        // After the fingerprint is switched to an emulator-style one, the next start reports 1.
        // This shows each start runs detection again instead of reusing the earlier result.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14");
        SdkMgr.getInst().ntExtendFunc(start);
        assertEquals(1, new JSONObject(replies.poll(5, TimeUnit.SECONDS)).getInt("result"));
        assertEquals(1, SdkMgr.getInst().getPropInt("EmulatorDetectResult", -1));

        // GetEmulatorResult sends no reply here and only logs under "wnydebug". The loop therefore
        // checks the log every 20 ms for up to 5 seconds and returns once the expected line
        // appears.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"GetEmulatorResult\"}");
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (ShadowLog.getLogsForTag("wnydebug").stream().anyMatch(l -> l.msg.equals("result : 模拟器"))) {
                return;
            }
        }
        // Reached only when the deadline passes without that log line.
        throw new AssertionError("GetEmulatorResult logged nothing");
    }

    @Test
    public void withoutGameIdNothingIsStarted() throws Exception {
        // With JF_GAMEID cleared, the start is refused with a log line, and the 200 ms poll
        // confirms that no reply was queued.
        SdkMgr.getInst().setPropStr("JF_GAMEID", null);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"startEmulatorDetect\",\"nonce\":\"n1\"}");
        assertTrue(ShadowLog.getLogsForTag("Sdkybuaxwny").stream().anyMatch(l -> l.msg.equals("gameId or id invalid")));
        assertNull(replies.poll(200, TimeUnit.MILLISECONDS));
    }
}
