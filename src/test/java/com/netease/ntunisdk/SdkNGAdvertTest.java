/*
 * Robolectric tests for the ngadvert channel, which hands events and lifecycle calls on to
 * AdvertMgr. Results are read from AdvertMgr properties and from log lines under the tags
 * "AdvertMgr", "UniSDK ngadvert" and "UniSDK base". setUp registers two listeners that write into
 * the same replies list: extend-func replies as raw strings, and login results formatted as text.
 * Because both share one list, a test can check both the order of answers and their absence.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.SdkMgr;

import example.host.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SdkNGAdvertTest {
    private final List<String> replies = new ArrayList<>();
    private SdkMgr mgr;

    @Before
    public void setUp() {
        Robolectric.buildActivity(GameActivity.class).setup();
        mgr = SdkMgr.getInst();
        mgr.setExtendFuncListener(replies::add);
        // Login results are stored as "login <channel> <code>" so the list can be compared
        // directly with a literal.
        mgr.setLoginListener((channel, code) -> replies.add("login " + channel + " " + code));
    }

    /**
     * Only message texts are kept, so tests can check exact lines with contains.
     */
    private static List<String> advertLog() {
        return ShadowLog.getLogsForTag("AdvertMgr").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void initFinishesAndHandsGameIdAndAdvertisingIdToAdvertMgr() {
        List<Integer> codes = new ArrayList<>();
        // ntInit calls the callback once for each SDK instance in the map, so the callback count
        // must equal the map size and every code must be 0.
        mgr.ntInit(codes::add);
        assertEquals(mgr.getSdkInstMap().size(), codes.size());
        assertTrue(codes.stream().allMatch(code -> code == 0));
        // Init copies the game id property and an advertising id into AdvertMgr.
        assertEquals("demo_game", AdvertMgr.getInst().getPropStr("JF_GAMEID"));
        assertNotNull(AdvertMgr.getInst().getPropStr("ANDROID_ADVERTISING_ID"));
    }

    @Test
    public void trackEventFansOutPerChannelKeyAdChannelMrgsAndTrackingPlugins() throws Exception {
        // Setting this flag to 1 is what makes the test expect the extra "UniSDK base" log line
        // checked below.
        mgr.setPropInt("INNER_MODE_TRACKING_CHANNEL", 1);
        // Each key of the params object names a channel, and its value is that channel's own
        // params string. appsflyer and adjust go to AdvertMgr.trackEvent, while mrgs is sent on as
        // an extendFunc call whose paramJson holds {"c":3}.
        mgr.ntTrackCustomEvent("level_up", new JSONObject()
                .put("appsflyer", "{\"a\":1}").put("adjust", "{\"b\":2}").put("mrgs", "{\"c\":3}").toString());
        List<String> log = advertLog();
        assertTrue(log.contains("trackEvent channel=appsflyer event=level_up params={\"a\":1}"));
        assertTrue(log.contains("trackEvent channel=adjust event=level_up params={\"b\":2}"));
        assertTrue(ShadowLog.getLogsForTag("UniSDK ngadvert").stream().anyMatch(l -> l.msg.startsWith("extendFunc:")
                && l.msg.contains("\"channel\":\"mrgs\"") && l.msg.contains("\"paramJson\":{\"c\":3}")));
        // the framework flagged as a tracking channel got the raw event through reflection
        assertTrue(ShadowLog.getLogsForTag("UniSDK base").stream()
                .anyMatch(l -> l.msg.startsWith("unisdk trackCustomEvent level_up")));

        // The second form lists channels in ad_channel, separated by ';'. Every other field
        // becomes the params sent to each listed channel, and ad_channel itself is left out, so
        // both channels get {"v":9}.
        mgr.ntTrackCustomEvent("buy", "{\"ad_channel\":\"appsflyer;firebase\",\"v\":9}");
        log = advertLog();
        assertTrue(log.contains("trackEvent channel=appsflyer event=buy params={\"v\":9}"));
        assertTrue(log.contains("trackEvent channel=firebase event=buy params={\"v\":9}"));
    }

    @Test
    public void extendFuncTracksAndAnswersErrors() throws Exception {
        // Over extendFunc the event name and channel keys sit at the top level of the request. A
        // successful track sends no reply.
        mgr.ntExtendFunc("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\",\"eventName\":\"e1\",\"adjust\":\"{}\"}");
        assertTrue(advertLog().contains("trackEvent channel=adjust event=e1 params={}"));
        assertTrue(replies.isEmpty());

        // Missing eventName is answered with respCode 2 and an unknown methodId with respCode 1.
        // The request for another channel gets no answer from this one, which leaves two replies.
        mgr.ntExtendFunc("{\"channel\":\"ngadvert\",\"methodId\":\"trackCustomEvent\"}");
        mgr.ntExtendFunc("{\"channel\":\"ngadvert\",\"methodId\":\"nope\"}");
        mgr.ntExtendFunc("{\"channel\":\"other\",\"methodId\":\"nope\"}");
        assertEquals(2, replies.size());
        assertEquals(2, new JSONObject(replies.get(0)).getInt("respCode"));
        assertEquals(1, new JSONObject(replies.get(1)).getInt("respCode"));
    }

    @Test
    public void loginIsSyntheticAndExitReachesAdvertMgr() {
        SdkNGAdvert advert = (SdkNGAdvert) mgr.getSdkInstMap().get("ngadvert");
        // Before login the session reads "not_login". After ntLogin the callback reports channel
        // ngadvert with code 0, and the uid becomes the fixed "NGAdvertUid".
        assertEquals("not_login", advert.getLoginSession());
        mgr.ntLogin();
        assertEquals(List.of("login ngadvert 0"), replies);
        assertEquals("NGAdvertUid", advert.getLoginUid());
        // exit is passed on to AdvertMgr, which logs "exit".
        mgr.exit();
        assertTrue(advertLog().contains("exit"));
    }
}
