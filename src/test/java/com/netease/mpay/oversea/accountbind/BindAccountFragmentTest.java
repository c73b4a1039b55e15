/*
 * Tests the account-binding screen of MpayOverseaActivity end to end. Each test signs a user in
 * through LoginEntry against the AccountServer started in setUp, then opens the screen in one of
 * its modes. It then checks the two platform lists, the dialogs, the intents started and the
 * result the screen finishes with. Rows are found by their content description, which holds the
 * platform name. The screen works asynchronously, so every wait goes through until, and server
 * state is read with bindingsOf.
 */
package com.netease.mpay.oversea.accountbind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.FtFeature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.oversea.LoginEntry;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.core.Core;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.ui.MpayOverseaActivity;

import example.host.GameActivity;
import example.host.User;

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
import java.util.function.BooleanSupplier;

import stubs.server.AccountServer;

/** The bind screen as the game opens it for its signed-in user, against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class BindAccountFragmentTest {
    /**
     * Started in setUp, where its URL becomes the SDK's server URL, and shut down in tearDown.
     */
    private final AccountServer server = new AccountServer();
    private GameActivity game;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Core.config() is shared SDK state, so each test points it at its own newly started
        // server before anyone signs in.
        Core.config().serverUrl = server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
        // FtFeature.notch is a static flag that the cutout test sets. Resetting it here keeps
        // later tests on a device without the notch feature.
        FtFeature.notch = false;
    }

    private void until(BooleanSupplier done) throws Exception {
        // Checks the condition, and between checks has the host sleep 30 ms and lets started
        // activities open, so queued work and new screens move on. The assertion fails the test
        // once 5000 ms pass without the condition holding.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            User.step(game, new JSONObject("{\"call\":\"sleep\",\"ms\":30}"));
            User.openStarted(game, () -> { });
        }
    }

    private String signIn(String platform) throws Exception {
        boolean[] done = {false};
        // The login callback only sets a flag. The uid is then read from the stored current user
        // of product demo, which is the account the screen later works on.
        LoginEntry.login(game, platform, () -> done[0] = true);
        until(() -> done[0]);
        return new Storage(game, "demo").users().getCurrent().uid;
    }

    /** Opens the screen; the result it ends with goes to results. */
    private Activity open() throws Exception {
        // Request code 7 gives the screen a caller to return its result to. openStarted then
        // brings the started activity up, and top returns it.
        game.startActivityForResult(new Intent(game, MpayOverseaActivity.class).putExtra("mode", "BIND_USER"), 7);
        User.openStarted(game, () -> { });
        return User.top(game);
    }

    /** The screen on its own, for flows that end without another page. */
    private Activity openAlone() {
        // Built directly instead of started from the game, so the test holds the activity itself
        // and can read its result intent after it finishes.
        return Robolectric.buildActivity(MpayOverseaActivity.class, new Intent().putExtra("mode", "BIND_USER")).setup().get();
    }

    /** The screen once its lists show. */
    private Activity shown(Activity screen) throws Exception {
        // The tests take the content view being shown as the sign that the bindings have loaded
        // and both lists are filled.
        until(() -> screen.findViewById(R.id.netease_mpay_oversea__content).isShown());
        return screen;
    }

    /**
     * Walks the view tree depth first and collects the text of each shown TextView in child order.
     * A test can then look for a message without knowing which view displays it.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Returns each row's content description in order. String.valueOf turns a row without a
     * description into the text "null" instead of failing.
     */
    private static List<String> list(Activity screen, int id) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = screen.findViewById(id);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.valueOf(list.getChildAt(i).getContentDescription()));
        }
        return rows;
    }

    /**
     * Looks in the bound list before the unbound one and clicks the action button of the first row
     * whose description equals the platform. A platform in neither list fails the test.
     */
    private static void act(Activity screen, String platform) {
        for (int id : new int[]{R.id.netease_mpay_oversea__bound_list, R.id.netease_mpay_oversea__unbind_list}) {
            ViewGroup list = screen.findViewById(id);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (platform.equals(list.getChildAt(i).getContentDescription())) {
                    list.getChildAt(i).findViewById(R.id.netease_mpay_oversea__platform_action).performClick();
                    return;
                }
            }
        }
        throw new AssertionError(platform + " not listed");
    }

    private String resultOf(Activity screen) throws Exception {
        // Waits for the screen to finish, opens anything it started, idles for 500 ms, and only
        // then reads result_code from the result intent the screen set.
        until(screen::isFinishing);
        User.openStarted(game, () -> { });
        // a closed screen fetches the account once more as it goes (onVisibilityChanged); let that end
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        return shadowOf(screen).getResultIntent().getStringExtra("result_code");
    }

    @Test
    public void screenListsBoundAndUnboundPlatformsWithoutThoseWhoseAppIsMissing() throws Exception {
        signIn("google");
        PackageInfo tiktok = new PackageInfo();
        // Installing a package under this name makes the one platform that depends on it
        // available, so it appears in the unbound list.
        tiktok.packageName = "com.zhiliaoapp.musically";
        shadowOf(game.getPackageManager()).installPackage(tiktok);
        Activity screen = shown(open());
        // The platform the user signed in with is the only bound row. The unbound list keeps a
        // fixed order and includes the platform whose package was just installed.
        assertEquals(List.of("google"), list(screen, R.id.netease_mpay_oversea__bound_list));
        assertEquals(List.of("email", "passport", "facebook", "line", "tiktok"), list(screen, R.id.netease_mpay_oversea__unbind_list));
        assertTrue(texts(screen.getWindow().getDecorView(), new ArrayList<>())
                .contains("Bind your account to keep your progress on any device."));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void landscapeListsInTwoColumns() throws Exception {
        signIn("google");
        Activity screen = shown(open());
        for (int id : new int[]{R.id.netease_mpay_oversea__bound_list, R.id.netease_mpay_oversea__unbind_list}) {
            androidx.recyclerview.widget.RecyclerView list = screen.findViewById(id);
            // Under the land qualifier, both lists use a GridLayoutManager with two spans.
            assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void unbindConfirmsAsksTheServerAndRefreshesWithTheSameFilters() throws Exception {
        String uid = signIn("facebook");
        Activity screen = shown(open());
        // Unbinding asks for confirmation first, and the positive button of the latest AlertDialog
        // confirms it.
        act(screen, "facebook");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list(screen, R.id.netease_mpay_oversea__bound_list).isEmpty());
        assertTrue(server.bindingsOf(uid).isEmpty());
        // No extra package is installed here, so the refreshed unbound list leaves out the
        // platform that needs one. The same app filter is applied when the screen reloads.
        assertEquals(List.of("email", "passport", "google", "facebook", "line"), list(screen, R.id.netease_mpay_oversea__unbind_list));
        // The unbind is also logged under the MpayTracker tag, which Robolectric's ShadowLog
        // records.
        assertTrue(ShadowLog.getLogsForTag("MpayTracker").stream().anyMatch(l -> l.msg.equals("unbind_facebook")));

        // a reply that comes after the screen closed shows nothing on it
        String other = signIn("google");
        Activity closed = shown(open());
        act(closed, "google");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is finished right after the confirmation, so the server's reply arrives once
        // it is gone. The latest dialog is kept so the check after 500 ms can show that no new
        // dialog appeared.
        closed.finish();
        android.app.Dialog last = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        until(() -> server.bindingsOf(other).isEmpty());
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertSame(last, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void bindSignsInAndTheScreenShowsTheNewBinding() throws Exception {
        String uid = signIn("guest");
        Activity screen = shown(open());
        // Binding a platform signs in with it against the server. The bound list gains the new row
        // without the screen being reopened.
        act(screen, "line");
        until(() -> list(screen, R.id.netease_mpay_oversea__bound_list).contains("line"));
        // The email bind shows an email panel on the same screen instead, and by the time it
        // shows, the server holds an email binding.
        act(screen, "email");
        until(() -> screen.findViewById(R.id.netease_mpay_oversea__hydra_email).isShown());
        assertEquals("line user", server.bindingsOf(uid).get("line"));
        assertTrue(server.bindingsOf(uid).containsKey("email"));
    }

    @Test
    public void directBindForAGivenAccountEndsWithItsResult() throws Exception {
        String named = signIn("guest");
        String current = signIn("google");
        // BIND_ACCOUNT names the target account in account_id and the platform in login_type. The
        // binding therefore goes to the guest account even though another user is current.
        game.startActivityForResult(new Intent(game, MpayOverseaActivity.class).putExtra("mode", "BIND_ACCOUNT")
                .putExtra("account_id", named).putExtra("login_type", "passport"), 7);
        List<Activity> screens = new ArrayList<>();
        // The screen is recorded as it opens because this flow finishes without further input.
        User.openStarted(game, () -> screens.add(User.top(game)));
        assertEquals("LOGIN_SUCCESS", resultOf(screens.get(0)));
        assertEquals("passport user", server.bindingsOf(named).get("passport"));
        assertFalse(server.bindingsOf(current).containsKey("passport"));
        // The flow also leaves the named account as the current user.
        assertEquals(named, new Storage(game, "demo").users().getCurrent().uid);
    }

    @Test
    public void passportPageAndResetPassword() throws Exception {
        String uid = signIn("passport");
        Activity screen = shown(open());
        // The account-management button starts an ACTION_VIEW page. Its query carries product,
        // uid, the stored token and the language.
        screen.findViewById(R.id.netease_mpay_oversea__account_manage).performClick();
        Uri page = shadowOf(game).peekNextStartedActivity().getData();
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        assertEquals("demo", page.getQueryParameter("product"));
        assertEquals(uid, page.getQueryParameter("uid"));
        assertEquals(new Storage(game, "demo").users().getCurrent().token, page.getQueryParameter("token"));
        assertEquals("en", page.getQueryParameter("lang"));

        act(screen, "email");
        until(() -> screen.findViewById(R.id.netease_mpay_oversea__hydra_email).isShown());
        // The verify button starts another page with platform reset, and the bind screen stays
        // open afterwards.
        screen.findViewById(R.id.netease_mpay_oversea__email_verify).performClick();
        Intent reset = shadowOf(game).peekNextStartedActivity();
        assertEquals("reset", reset.getStringExtra("platform"));
        User.openStarted(game, () -> { });
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failuresEndTheFlowWithTheirResults() throws Exception {
        String uid = signIn("google");
        // answerNext makes the server answer this uid's next request with the given code. With 500
        // an error dialog appears, and dismissing it ends the screen with FAILURE. With 1003 the
        // screen ends with SWITCH_ACCOUNT without any input.
        server.answerNext(uid, 500);
        Activity screen = openAlone();
        until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertEquals("FAILURE", resultOf(screen));

        server.answerNext(uid, 1003);
        assertEquals("SWITCH_ACCOUNT", resultOf(openAlone()));

        Storage storage = new Storage(game, "demo");
        // When the stored current account carries a token the server does not hold, the screen
        // ends with LOGOUT.
        storage.users().setCurrent(new com.netease.mpay.oversea.storage.record.Account(uid, "stale", ""));
        assertEquals("LOGOUT", resultOf(openAlone()));

        // Once the mpay_oversea_demo preferences are cleared, the screen ends with CLOSE.
        game.getSharedPreferences("mpay_oversea_demo", 0).edit().clear().commit();
        assertEquals("CLOSE", resultOf(openAlone()));
    }

    @Test
    public void cutoutPaddingOnlyOnDevicesWithTheNotchFeature() throws Exception {
        signIn("google");
        Activity plain = shown(open());
        assertEquals(0, plain.findViewById(android.R.id.content).getPaddingTop());
        // With the static notch flag set, a screen opened afterwards pads its content view at the
        // top. tearDown clears the flag again.
        FtFeature.notch = true;
        Activity notched = shown(open());
        assertNotEquals(0, notched.findViewById(android.R.id.content).getPaddingTop());
    }

    @Test
    public void weChatEntryHandsTheCallbackOnAndTheAppHookSetsUpTheSdk() throws Exception {
        // The product code is already demo before anything else runs, which shows the app startup
        // hook has configured the SDK.
        assertEquals("demo", Core.config().getProductCode());
        Activity entry = Robolectric.buildActivity(com.netease.ylhmt.wxapi.WXEntryActivity.class,
                new Intent().putExtra("_wxapi_command_type", 1)).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("LoginEntry").stream().anyMatch(l -> l.msg.startsWith("WeChat response")));
    }
}
