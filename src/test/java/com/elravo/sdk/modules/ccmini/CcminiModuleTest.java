/*
 * Drives the ccmini module through ModulesManager the way the game does. Each test sends a JSON
 * request with extendFunc and reads the JSON reply that comes back at once. Messages the module
 * pushes later arrive through the listener registered in setUp and wait in callbacks. The first
 * test goes through start, control and close, then checks how the module answers once it is
 * closed. The second takes the microphone permission request through its tip dialog three times,
 * refusing, cancelling and granting, and acts on the screen with User.step.
 */
package com.elravo.sdk.modules.ccmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.netease.ntunisdk.modules.api.ModulesManager;

import example.host.GameActivity;
import example.host.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CcminiModuleTest {
    /**
     * Filled from the module's callback thread and drained with a timed poll, so a missing
     * callback shows up as null instead of hanging the test. Each entry is the callback data with
     * its source added under "to".
     */
    private final BlockingQueue<JSONObject> callbacks = new LinkedBlockingQueue<>();
    private GameActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The manager is initialised again for each test so it works with that test's activity.
        // The listener turns callback data that is not JSON into an AssertionError.
        ModulesManager.getInst().init(game, (callType, source, module, data) -> {
            try {
                callbacks.add(new JSONObject(data).put("to", source));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private JSONObject call(String json) throws Exception {
        return new JSONObject(ModulesManager.getInst().extendFunc("game", "ccmini", json));
    }

    private void step(String json) throws Exception {
        User.step(game, new JSONObject(json));
        User.openStarted(game, () -> { });
    }

    @Test
    public void startControlAndCloseTheEngine() throws Exception {
        JSONObject start = call("{\"method\":\"start\"}");
        assertEquals(0, start.getInt("errorCode"));
        assertEquals(0, start.getInt("ccminiRet"));
        // jsonCmd is itself a JSON string inside the request, hence the double escaping. The
        // reply's controlData is also a string to parse, and the test expects the vol value 5 back
        // in it.
        JSONObject control = call("{\"method\":\"control\",\"jsonCmd\":\"{\\\"cmd\\\":\\\"vol\\\",\\\"vol\\\":5}\"}");
        assertEquals(5, new JSONObject(control.getString("controlData")).getInt("vol"));
        // The started event comes asynchronously as a getMessage callback whose msgData is a
        // nested JSON string. It may arrive after start has returned, so the test waits up to
        // three seconds for it.
        JSONObject message = callbacks.poll(3, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("getMessage", message.getString("method"));
        assertEquals("started", new JSONObject(message.getString("msgData")).getString("event"));
        assertEquals(0, call("{\"method\":\"close\"}").getInt("errorCode"));
        // Once the module is closed, control is answered with error code 21003. Input that is not
        // JSON gets an empty string instead of a JSON reply.
        assertEquals(21003, call("{\"method\":\"control\",\"jsonCmd\":\"{}\"}").getInt("errorCode"));
        assertEquals("", ModulesManager.getInst().extendFunc("game", "ccmini", "not json"));
    }

    @Test
    public void microphonePermissionThroughTheTipDialog() throws Exception {
        call("{\"method\":\"requestPermissions\"}");
        step("{\"call\":\"tap\",\"text\":\"OK\"}");
        // Tapping OK on the tip dialog leads on to the permission answer. A refusal comes back as
        // a callback with errorCode 21000, addressed to the game.
        step("{\"call\":\"answerPermissions\",\"grant\":false}");
        JSONObject refused = callbacks.poll(1, TimeUnit.SECONDS);
        assertEquals(21000, refused.getInt("errorCode"));
        assertEquals("game", refused.getString("to"));

        call("{\"method\":\"requestPermissions\",\"permissionTips\":\"tips\"}");
        // Cancel on the tip dialog ends the request before any permission answer and is reported
        // as -10000.
        step("{\"call\":\"tap\",\"text\":\"Cancel\"}");
        assertEquals(-10000, callbacks.poll(1, TimeUnit.SECONDS).getInt("errorCode"));

        call("{\"method\":\"requestPermissions\"}");
        step("{\"call\":\"tap\",\"text\":\"OK\"}");
        step("{\"call\":\"answerPermissions\",\"grant\":true}");
        assertEquals(0, callbacks.poll(1, TimeUnit.SECONDS).getInt("errorCode"));
        // Once the permission is granted, a further request answers 0 straight away without any
        // dialog steps.
        call("{\"method\":\"requestPermissions\"}");
        assertEquals(0, callbacks.poll(1, TimeUnit.SECONDS).getInt("errorCode"));
    }
}
