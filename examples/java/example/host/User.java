package example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.pm.PackageManager;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * What the user and the system do in a run of the example host: tap a text on the dialog shown,
 * answer the system's permission request, and come back from another app's page.
 * <ul>
 * <li>{"call":"tap","text":t}: clicks the view showing t on the latest dialog;</li>
 * <li>{"call":"answerPermissions","grant":b,"neverAskAgain":b}: the system's permission dialog;</li>
 * <li>{"call":"deviceSettings","canWriteSettings":b,"canDrawOverlays":b}: the device's special permissions;</li>
 * <li>{"call":"returnFromActivity","resultCode":n, and the deviceSettings}: back from another app's page.</li>
 * </ul>
 */
public final class User {
    static final Deque<ShadowActivity.IntentForResult> outside = new ArrayDeque<>();
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    static ShadowActivity.IntentForResult permissionPage;

    /** Runs one command of the host's, the user's or the system's, then lets the main thread run. */
    public static void step(GameActivity game, JSONObject cmd) throws Exception {
        if ("closeActivity".equals(cmd.optString("call"))) {
            System.out.println("> " + cmd);
            opened.remove(opened.size() - 1).pause().stop().destroy();
        } else if ("sleep".equals(cmd.optString("call"))) {
            System.out.println("> " + cmd);
            for (long end = System.currentTimeMillis() + cmd.getLong("ms"); System.currentTimeMillis() < end; pause(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else if (!acts(game, cmd)) {
            game.run(cmd);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does what the system does with the activities the game started: creates the app's own, and
     * keeps another app's page (settings, camera, ...) open until a "returnFromActivity"; the
     * permission page waits for an "answerPermissions".
     */
    public static void openStarted(Activity game, Runnable settle) throws Exception {
        for (Intent next; (next = shadowOf(game).getNextStartedActivity()) != null; ) {
            ShadowActivity.IntentForResult forResult = shadowOf(game).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(game).getNextStartedActivityForResult();
            }
            if (next.getComponent() == null) {
                System.out.println("< system opens " + next.getAction() + " " + next.getData());
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    permissionPage = forResult;
                } else if (forResult != null) {
                    outside.push(forResult);
                }
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            opened.add(Robolectric.buildActivity(cls, next).setup());
            settle.run();
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean acts(Activity game, JSONObject cmd) {
        if (cmd.optString("call").matches("tap|answerPermissions|deviceSettings|returnFromActivity")) {
            System.out.println("> " + cmd);
        }
        switch (cmd.optString("call")) {
            case "tap":
                Dialog dialog = ShadowDialog.getLatestDialog();
                View view = find(dialog.getWindow().getDecorView(), cmd.optString("text"));
                if (view == null) {
                    System.out.println("< nothing shows " + cmd.optString("text"));
                } else {
                    view.performClick();
                }
                return true;
            case "answerPermissions":
                // delivered the way the system's permission page answers: through the activity's dispatch
                ShadowActivity.IntentForResult page = permissionPage;
                String[] permissions = page.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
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
                shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", page.requestCode,
                        Activity.RESULT_OK, answer);
                return true;
            case "deviceSettings":
            case "returnFromActivity":
                AppOpsManager appOps = game.getSystemService(AppOpsManager.class);
                appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, game.getApplicationInfo().uid, game.getPackageName(),
                        cmd.optBoolean("canWriteSettings") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                ShadowSettings.setCanDrawOverlays(cmd.optBoolean("canDrawOverlays"));
                if ("returnFromActivity".equals(cmd.optString("call"))) {
                    shadowOf(game).receiveResult(outside.pop().intent, cmd.optInt("resultCode"), null);
                }
                return true;
            default:
                return false;
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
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
