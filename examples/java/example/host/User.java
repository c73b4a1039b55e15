package example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * What the user and the system do in a run of the example host, and what the system does with the
 * activities the game and the SDK start:
 * <ul>
 * <li>{"call":"tap","text":t}: clicks the view showing t (text or description) on the latest
 * dialog, else on the top activity;</li>
 * <li>{"call":"answerPermissions","grant":b,"neverAskAgain":b}: the system's permission dialog;</li>
 * <li>{"call":"deviceSettings","canWriteSettings":b,"canDrawOverlays":b}: the device's special permissions;</li>
 * <li>{"call":"returnFromActivity","resultCode":n, and the deviceSettings}: back from another app's page;</li>
 * <li>{"call":"cameraShoots","file":f}: the camera app writes f where it was asked to and returns OK;</li>
 * <li>{"call":"otherAppPicks","uri":u}: the other app's picker returns that item;</li>
 * <li>{"call":"back"}: the back key on the top activity;</li>
 * <li>{"call":"background"}: the game's activity stops and starts again (the user visits another app);</li>
 * <li>{"call":"screen"}: prints the texts the top activity shows.</li>
 * </ul>
 */
public final class User {
    /** Another app's page, open over the activity that started it. */
    static final class Page {
        final Activity caller;
        final ShadowActivity.IntentForResult started;

        Page(Activity caller, ShadowActivity.IntentForResult started) {
            this.caller = caller;
            this.started = started;
        }

        void answer(int resultCode, Intent data) {
            // The result is matched to the start by its intent and reaches the caller's
            // onActivityResult.
            shadowOf(caller).receiveResult(started.intent, resultCode, data);
        }
    }

    /** An activity of the app, started by another for a result. */
    static final class Opened {
        final ActivityController<? extends Activity> controller;
        final Page from;

        Opened(ActivityController<? extends Activity> controller, Page from) {
            this.controller = controller;
            this.from = from;
        }
    }

    /**
     * Pages are a stack: an answer always goes to the newest one. Popping an empty stack throws
     * NoSuchElementException.
     */
    static final Deque<Page> outside = new ArrayDeque<>();
    static final List<Opened> opened = new ArrayList<>();
    /**
     * Only one permission request waits at a time. A newer request replaces it.
     */
    static Page permissionPage;

    /** A new game: no page of an earlier one is open. */
    static void reset() {
        outside.clear();
        opened.clear();
        permissionPage = null;
    }

    /** Runs one command of the host's, the user's or the system's, then lets the main thread run. */
    public static void step(GameActivity game, JSONObject cmd) throws Exception {
        if ("closeActivity".equals(cmd.optString("call"))) {
            System.out.println("> " + cmd);
            // Closes the latest opened activity without handing back a result. With none open it
            // throws IndexOutOfBoundsException.
            opened.remove(opened.size() - 1).controller.pause().stop().destroy();
        } else if ("sleep".equals(cmd.optString("call"))) {
            System.out.println("> " + cmd);
            // Waits "ms" of wall time while running the main looper every 20 ms, with the device
            // clock advancing as in pause().
            for (long end = System.currentTimeMillis() + cmd.getLong("ms"); System.currentTimeMillis() < end; pause(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else if ("background".equals(cmd.optString("call"))) {
            System.out.println("> " + cmd);
            // the user leaves the game for another app and comes back: its activity stops and starts again
            Instrumentation system = new Instrumentation();
            // The order in which the system moves an activity to the background and back.
            system.callActivityOnPause(game);
            system.callActivityOnStop(game);
            system.callActivityOnRestart(game);
            system.callActivityOnStart(game);
            system.callActivityOnResume(game);
        } else if (!acts(game, cmd)) {
            game.run(cmd);
        }
        // Work posted by the command runs before the caller's settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity on top: the last one the system opened, else the game. */
    public static Activity top(Activity game) {
        return opened.isEmpty() ? game : opened.get(opened.size() - 1).controller.get();
    }

    /**
     * Does what the system does with the activities started: creates the app's own, keeps another
     * app's page (settings, camera, ...) open until it answers, waits with the permission page for
     * an "answerPermissions", and hands a finished activity's result to the one that started it.
     */
    public static void openStarted(Activity game, Runnable settle) throws Exception {
        boolean changed = true;
        // Repeats until a pass neither opens nor closes anything, since an opened or finished
        // activity may start others.
        while (changed) {
            changed = false;
            // the started list is the device's; what starts comes from the activity on top
            for (Intent next; (next = shadowOf(game).getNextStartedActivity()) != null; ) {
                changed = true;
                Activity caller = top(game);
                // The start counts as for-result only when the next for-result entry has the same
                // intent. That entry is consumed only then, so the two lists stay in step.
                ShadowActivity.IntentForResult forResult = shadowOf(game).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(game).getNextStartedActivityForResult();
                }
                Page page = forResult == null ? null : new Page(caller, forResult);
                // An intent with no component belongs to another app. A permission request waits
                // for "answerPermissions", a for-result start waits on the stack, and a plain
                // start is only printed.
                if (next.getComponent() == null) {
                    System.out.println("< system opens " + next.getAction() + " " + next.getData());
                    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                        permissionPage = page;
                    } else if (page != null) {
                        outside.push(page);
                    }
                    continue;
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() creates, starts and resumes the activity. Its work settles before the
                // next start is taken.
                opened.add(new Opened(Robolectric.buildActivity(cls, next).setup(), page));
                settle.run();
            }
            // Iterates a copy so that finished entries can be removed.
            for (Opened o : new ArrayList<>(opened)) {
                if (o.controller.get().isFinishing()) {
                    changed = true;
                    opened.remove(o);
                    // The shadow is taken before destroy, and its result is handed back after.
                    ShadowActivity shadow = shadowOf(o.controller.get());
                    o.controller.pause().stop().destroy();
                    if (o.from != null) {
                        o.from.answer(shadow.getResultCode(), shadow.getResultIntent());
                    }
                    settle.run();
                }
            }
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); // the device's clock goes on, so delayed messages come due
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    private static boolean acts(GameActivity game, JSONObject cmd) throws Exception {
        // Commands handled here are printed here. Those left for game.run() are printed there.
        if (cmd.optString("call").matches("tap|answerPermissions|deviceSettings|returnFromActivity|cameraShoots|otherAppPicks|back|screen")) {
            System.out.println("> " + cmd);
        }
        switch (cmd.optString("call")) {
            case "tap":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog is searched first, since it covers the activity.
                View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), cmd.optString("text")) : null;
                if (view == null) {
                    view = find(top(game).getWindow().getDecorView(), cmd.optString("text"));
                }
                if (view == null) {
                    System.out.println("< nothing shows " + cmd.optString("text") + " on " + top(game).getClass().getSimpleName()
                            + " " + texts(top(game).getWindow().getDecorView(), new ArrayList<>()));
                } else {
                    view.performClick();
                }
                return true;
            case "screen":
                System.out.println("< screen " + top(game).getClass().getSimpleName() + " "
                        + texts(top(game).getWindow().getDecorView(), new ArrayList<>()));
                return true;
            case "back":
                top(game).onBackPressed();
                return true;
            case "answerPermissions":
                // delivered the way the system's permission page answers: through the activity's dispatch
                Page page = permissionPage;
                // Needs a pending permission request. Without one, page is null.
                String[] permissions = page.started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                boolean grant = cmd.optBoolean("grant");
                int[] results = new int[permissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
                } else {
                    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
                    for (String permission : permissions) {
                        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                                .setShouldShowRequestPermissionRationale(permission, !cmd.optBoolean("neverAskAgain"));
                    }
                }
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // The who-string sends the answer to onRequestPermissionsResult rather than
                // onActivityResult.
                shadowOf(page.caller).internalCallDispatchActivityResult("@android:requestPermissions:", page.started.requestCode,
                        Activity.RESULT_OK, answer);
                return true;
            case "deviceSettings":
            case "returnFromActivity":
                AppOpsManager appOps = game.getSystemService(AppOpsManager.class);
                appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, game.getApplicationInfo().uid, game.getPackageName(),
                        cmd.optBoolean("canWriteSettings") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                ShadowSettings.setCanDrawOverlays(cmd.optBoolean("canDrawOverlays"));
                if ("returnFromActivity".equals(cmd.optString("call"))) {
                    // Answers the newest page with no data.
                    outside.pop().answer(cmd.optInt("resultCode"), null);
                }
                return true;
            case "cameraShoots":
                Page camera = outside.pop();
                // The camera writes the file's bytes to the URI the caller passed as EXTRA_OUTPUT.
                Uri output = camera.started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = game.getContentResolver().openOutputStream(output)) {
                    out.write(Files.readAllBytes(Paths.get(cmd.getString("file"))));
                }
                camera.answer(Activity.RESULT_OK, null);
                return true;
            case "otherAppPicks":
                outside.pop().answer(Activity.RESULT_OK, new Intent().setData(Uri.parse(cmd.getString("uri"))));
                return true;
            default:
                return false;
        }
    }

    private static List<String> texts(View view, List<String> into) {
        // Collects non-empty shown TextViews, and shown leaf views with a description as
        // "[description]", in depth-first order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && view.isShown() && !(view instanceof ViewGroup)) {
            into.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static View find(View view, String text) {
        // Matches text or description. The first shown match in depth-first order wins, so a
        // parent wins over its children.
        boolean shows = view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()));
        if (shows && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
