/*
 * Robolectric tests for the permission module, called the way the game calls it, through
 * ModulesManager.extendFunc with requestPermission JSON. The module's asynchronous answers arrive
 * at the listener given to ModulesManager.init, are parsed, and are collected in callbacks. The
 * user's side is played by User.step commands: sleep, tapping a button by its text, answering the
 * system request, returning from an activity, and setting device state. Shown dialogs are
 * PermissionDialog instances read through ShadowDialog. The result codes seen are "0" for granted,
 * "-1" for refused and "-2" for refused with don't ask again. Requests are answered one at a time,
 * in the order they were made.
 */
package com.netease.ntunisdk.modules.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.permission.ui.PermissionDialog;

import example.host.GameActivity;
import example.host.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The module as the game calls it through the modules framework, and the user answers it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {
    private final List<JSONObject> callbacks = new ArrayList<>();
    private GameActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Only the data argument is kept. Data that is not JSON fails the test inside the
        // listener.
        ModulesManager.getInst().init(game, (callType, source, module, data) -> {
            try {
                callbacks.add(new JSONObject(data));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Performs one simulated user or device action on the activity, then calls openStarted with a
     * no-op action. Every step in these tests goes through both calls in that order.
     */
    private void step(String json) throws Exception {
        User.step(game, new JSONObject(json));
        User.openStarted(game, () -> { });
    }

    /**
     * extra is inserted unchanged just before the closing brace, so it must begin with a comma.
     * firstText is "first" and retryText is "again".
     */
    private String request(String permission, String extra) {
        return ModulesManager.getInst().extendFunc("game", "permission", "{\"methodId\":\"requestPermission\","
                + "\"permissionName\":\"" + permission + "\",\"firstText\":\"first\",\"retryText\":\"again\"" + extra + "}");
    }

    private static String shownText() {
        return ((PermissionDialog) ShadowDialog.getLatestDialog()).messageText.getText().toString();
    }

    /**
     * The result field of the newest callback, as a string such as "0", "-1" or "-2".
     */
    private String lastResult() throws Exception {
        return callbacks.get(callbacks.size() - 1).getString("result");
    }

    @Test
    public void grantedAfterTheFirstDialog() throws Exception {
        // The call returns an empty string right away, and the real answer comes later through the
        // callback.
        assertEquals("", request("android.permission.CAMERA", ""));
        // Sleeping for 0 ms still lets pending posted work run, which is what brings up the first
        // dialog.
        step("{\"call\":\"sleep\",\"ms\":0}");
        assertEquals("first", shownText());
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        // Tapping Allow only passes the request on to the system, and nothing is reported until
        // the system answers.
        assertTrue(callbacks.isEmpty());
        step("{\"call\":\"answerPermissions\",\"grant\":true}");
        assertEquals(0, callbacks.get(0).getInt("respCode"));
        assertEquals("0", lastResult());
    }

    @Test
    public void refusalsRetryAndRememberNeverAskAgain() throws Exception {
        request("android.permission.CAMERA", "");
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        step("{\"call\":\"answerPermissions\",\"grant\":false}");
        // A plain refusal without shouldRetry is answered with "-1".
        assertEquals("-1", lastResult());
        // settings are offered only after "don't ask again": a plain refusal answers at once
        request("android.permission.RECORD_AUDIO", ",\"showDialog\":false,\"gotoSetting\":true,\"gotoSettingReason\":\"go\"");
        step("{\"call\":\"sleep\",\"ms\":0}");
        step("{\"call\":\"answerPermissions\",\"grant\":false}");
        assertEquals(2, callbacks.size());
        assertEquals("-1", lastResult());
        // After the refusal, no settings dialog is left open.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // With shouldRetry set, the first refusal brings up the retry dialog showing retryText.
        // The second refusal, this time with don't ask again, ends with "-2".
        request("android.permission.RECORD_AUDIO", ",\"shouldRetry\":true");
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        step("{\"call\":\"answerPermissions\",\"grant\":false}");
        assertEquals("again", shownText());
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        step("{\"call\":\"answerPermissions\",\"grant\":false,\"neverAskAgain\":true}");
        assertEquals("-2", lastResult());

        // After the earlier don't-ask-again answer for this permission, gotoSetting shows the
        // reason "go" instead of the first text.
        request("android.permission.RECORD_AUDIO", ",\"gotoSetting\":true,\"gotoSettingReason\":\"go\"");
        step("{\"call\":\"sleep\",\"ms\":0}");
        assertEquals("go", shownText());
        // The tap opens the settings page. Coming back with resultCode 0 while the permission is
        // still denied gives "-2", the fourth callback.
        step("{\"call\":\"tap\",\"text\":\"去设置\"}");
        step("{\"call\":\"returnFromActivity\",\"resultCode\":0}");
        assertEquals("-2", lastResult());
        assertEquals(4, callbacks.size());

        // with no retry text the retry goes straight to the system
        ModulesManager.getInst().extendFunc("game", "permission", "{\"methodId\":\"requestPermission\","
                + "\"permissionName\":\"android.permission.CAMERA\",\"firstText\":\"first\",\"shouldRetry\":true}");
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        // Keeping the last system request lets the next assertion prove that the refusal triggered
        // a second, direct system request with no dialog in between.
        Object asked = shadowOf(game).getLastRequestedPermission();
        step("{\"call\":\"answerPermissions\",\"grant\":false}");
        assertNotSame(asked, shadowOf(game).getLastRequestedPermission());
        step("{\"call\":\"answerPermissions\",\"grant\":true}");
        // The retry adds only one callback, for the final grant.
        assertEquals(5, callbacks.size());
        assertEquals("0", lastResult());
    }

    @Test
    public void writeSettingsGoesThroughItsSettingsPage() throws Exception {
        // While the device reports it cannot write settings, WRITE_SETTINGS goes through its
        // settings page. PermissionModule.permissionString holds the pending permission until the
        // return, then goes back to "".
        step("{\"call\":\"deviceSettings\",\"canWriteSettings\":false}");
        request("android.permission.WRITE_SETTINGS", "");
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        assertEquals("android.permission.WRITE_SETTINGS", PermissionModule.permissionString);
        step("{\"call\":\"returnFromActivity\",\"resultCode\":0,\"canWriteSettings\":true}");
        assertEquals("0", lastResult());
        assertEquals("", PermissionModule.permissionString);

        // below M both are held from install
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        // At API 22 both special permissions are reported granted with no dialog, which brings the
        // total to three callbacks.
        try {
            request("android.permission.WRITE_SETTINGS", "");
            request("android.permission.SYSTEM_ALERT_WINDOW", "");
            step("{\"call\":\"sleep\",\"ms\":0}");
            assertEquals(3, callbacks.size());
            assertEquals("0", lastResult());
        } finally {
            // Restored in finally, so a failed assertion cannot leave the rest of the run at the
            // lowered level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void badRequestsAreAnsweredAtOnce() throws Exception {
        // These lack permissionName, lack firstText, or name a permission the module does not
        // accept. Each is answered synchronously with respCode 2.
        String[] bad = {
                "{\"methodId\":\"requestPermission\",\"firstText\":\"x\"}",
                "{\"methodId\":\"requestPermission\",\"permissionName\":\"android.permission.CAMERA\"}",
                "{\"methodId\":\"requestPermission\",\"permissionName\":\"android.permission.NOPE\",\"firstText\":\"x\"}",
        };
        for (String request : bad) {
            assertEquals(request, 2, new JSONObject(ModulesManager.getInst().extendFunc("game", "permission", request))
                    .getInt("respCode"));
        }
        // An unknown methodId gets respCode 1 and input that is not JSON gets 10000. None of these
        // show a dialog.
        assertEquals(1, new JSONObject(ModulesManager.getInst().extendFunc("game", "permission", "{\"methodId\":\"x\"}"))
                .getInt("respCode"));
        assertEquals(10000, new JSONObject(ModulesManager.getInst().extendFunc("game", "permission", "not json"))
                .getInt("respCode"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void secondRequestRunsAfterTheFirstAnswers() throws Exception {
        // The second request waits. Tapping Allow on the first keeps the same dialog, and only
        // after the system answers the first does a new dialog appear for the second.
        request("android.permission.CAMERA", "");
        request("android.permission.RECORD_AUDIO", "");
        step("{\"call\":\"sleep\",\"ms\":0}");
        PermissionDialog first = (PermissionDialog) ShadowDialog.getLatestDialog();
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        assertSame(first, ShadowDialog.getLatestDialog());
        step("{\"call\":\"answerPermissions\",\"grant\":true}");
        assertNotSame(first, ShadowDialog.getLatestDialog());
        step("{\"call\":\"tap\",\"text\":\"Allow\"}");
        step("{\"call\":\"answerPermissions\",\"grant\":true}");
        // Callbacks arrive in request order, and each names its permission.
        assertEquals("android.permission.CAMERA", callbacks.get(0).getString("permissionName"));
        assertEquals("android.permission.RECORD_AUDIO", callbacks.get(1).getString("permissionName"));

        // two asked from another thread also come one at a time
        int shown = ShadowDialog.getShownDialogs().size();
        // Requests made on a background thread are queued the same way: after join and one sleep
        // step, only one new dialog has been shown.
        Thread caller = new Thread(() -> {
            request("android.permission.READ_EXTERNAL_STORAGE", "");
            request("android.permission.READ_MEDIA_IMAGES", "");
        });
        caller.start();
        caller.join();
        step("{\"call\":\"sleep\",\"ms\":0}");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
