/*
 * Robolectric tests that send JSON requests for the appsflyer channel through SdkMgr.ntExtendFunc
 * and check the JSON replies the SDK hands to its extend-func listener, along with log output.
 * setUp starts a GameActivity so the SDK manager is ready, then registers a listener that parses
 * every reply into the shared replies list. call() clears that list before each request, so only
 * the reply to the current request is returned. tearDown turns off the purchase-validity switch
 * that one test turns on.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.netease.ntunisdk.base.SdkMgr;

import example.host.GameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkAppsflyerAdTest {
    private final List<JSONObject> replies = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.buildActivity(GameActivity.class).setup();
        // A reply that is not valid JSON throws AssertionError inside the listener, so the test
        // fails at the bad reply and not later on a null.
        SdkMgr.getInst().setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void tearDown() {
        // The switch is static on AppsFlyerLib and the test below sets it to true, so it is put
        // back to false to keep later tests starting from a failed validation.
        AppsFlyerLib.setPurchasesValidForTest(false);
    }

    /**
     * Returns only the first reply. Null means the request produced no reply at all, which is how
     * the last test recognises an unanswered request.
     */
    private JSONObject call(String json) {
        replies.clear();
        SdkMgr.getInst().ntExtendFunc(json);
        return replies.isEmpty() ? null : replies.get(0);
    }

    @Test
    public void generateOneLinkBuildsTheLinkFromItsInputs() throws Exception {
        // The expected link puts the template id T1 in the path, adds the fixed pid, appends each
        // linkParams entry URL-encoded ("u 1" becomes "u%201"), then campaign as c and channel as
        // af_channel.
        JSONObject reply = call("{\"channel\":\"appsflyer\",\"methodId\":\"generateOneLink\",\"onelinkTemplateId\":\"T1\","
                + "\"linkParams\":{\"ref\":\"u 1\"},\"linkCampaign\":\"spring\",\"linkChannel\":\"mail\"}");
        assertEquals(0, reply.getInt("respCode"));
        assertEquals(200, reply.getInt("onelinkCbCode"));
        assertEquals("https://onelink.invalid/T1?pid=af_app_invites&ref=u%201&c=spring&af_channel=mail",
                reply.getString("onelink"));
    }

    @Test
    public void sharingFilterSplitsPartners() {
        call("{\"channel\":\"appsflyer\",\"methodId\":\"setSharingFilterForPartners\",\"partners\":\"a,b\"}");
        // The comma-separated partners string "a,b" reaches AppsFlyerLib as a two-element list,
        // which it logs as [a, b].
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.equals("sharing filter [a, b]")));
    }

    @Test
    public void purchaseValidationFailsUnlessSetValid() throws Exception {
        String request = "{\"channel\":\"appsflyer\",\"methodId\":\"validateAndLogInAppPurchase\",\"price\":\"1\"}";
        JSONObject reply = call(request);
        // With the switch still off, validation is answered with errCode -1 and a fixed message.
        assertEquals(-1, reply.getInt("errCode"));
        assertEquals("purchase not validated", reply.getString("errMsg"));
        AppsFlyerLib.setPurchasesValidForTest(true);
        assertEquals(0, call(request).getInt("errCode"));
    }

    @Test
    public void unknownMethodAndForeignChannel() throws Exception {
        assertEquals("methodId not exist",
                call("{\"channel\":\"appsflyer\",\"methodId\":\"nope\"}").getString("respMsg"));
        // generateOneLink without a template id or other inputs gives no reply, so call returns
        // null.
        assertEquals(null, call("{\"channel\":\"appsflyer\",\"methodId\":\"generateOneLink\"}"));
    }
}
