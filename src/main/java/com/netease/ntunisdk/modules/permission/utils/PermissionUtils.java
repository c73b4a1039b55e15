/*
 * Static helpers for runtime permissions: checking grant state, turning names into grant results,
 * validating a request's JSON, and keeping per-permission "never ask again" flags in the private
 * permission_kit SharedPreferences. putAllAskAgain writes the flags after a system answer,
 * hasSelfPermissionsUpdateAskAgain removes them once permissions are granted, and getBooleanArray
 * reads them back, so all three must use the same key prefix. Preference writes go through apply,
 * so they are saved asynchronously.
 */
package com.netease.ntunisdk.modules.permission.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Permission checks, and the remembered "never ask again" flags, kept in SharedPreferences under
 * HAS_BEEN_SET_NEVER_ASK_AGAIN_<permission>.
 */
public class PermissionUtils {
    /**
     * The prefix is joined to the full permission name, e.g.
     * HAS_BEEN_SET_NEVER_ASK_AGAIN_android.permission.CAMERA.
     */
    private static final String NEVER_ASK_AGAIN = "HAS_BEEN_SET_NEVER_ASK_AGAIN_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("permission_kit", Context.MODE_PRIVATE);
    }

    public static boolean verifyPermissions(int[] grantResults) {
        // Null or empty results count as not granted, so a request cancelled with an empty array
        // is treated as a denial.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A denied permission the system will no longer ask for becomes -2; each permission's flag is remembered. */
    public static void putAllAskAgain(Activity activity, int[] grantResults, String[] permissions) {
        SharedPreferences.Editor editor = prefs(activity).edit();
        // Stops at the shorter array, so unmatched entries are neither flagged nor stored.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // A denial with no rationale to show is taken as never-ask-again. E.g. results [0, -1]
            // where the second permission shows no rationale become [0, -2] in the caller's own
            // array.
            boolean neverAskAgain = grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            if (neverAskAgain) {
                grantResults[i] = -2;
            }
            // Granted permissions and those still showing a rationale store false, replacing an
            // earlier true.
            editor.putBoolean(NEVER_ASK_AGAIN + permissions[i], neverAskAgain);
        }
        editor.apply();
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Returns true at the first permission that wants a rationale; an empty array gives
            // false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any of the permissions is flagged "never ask again" (def where nothing is stored). */
    public static boolean getBooleanArray(Context context, String[] permissions, boolean def) {
        for (String permission : permissions) {
            // def applies to each permission with no stored key, so with def true any permission
            // that was never stored counts as flagged.
            if (getBoolean(context, NEVER_ASK_AGAIN + permission, def)) {
                return true;
            }
        }
        return false;
    }

    public static int[] getGrantResults(Context context, String[] permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Results are index-aligned with permissions.
            results[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
        }
        return results;
    }

    /** Like hasSelfPermissions, and clears the flag of each permission that is granted now. */
    public static boolean hasSelfPermissionsUpdateAskAgain(Context context, String[] permissions) {
        SharedPreferences.Editor editor = prefs(context).edit();
        boolean all = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                // Granted permissions lose their key rather than get false, so later reads fall
                // back to the caller's default.
                editor.remove(NEVER_ASK_AGAIN + permission);
            } else {
                all = false;
            }
        }
        editor.apply();
        // An empty permission array gives true, as it does in hasSelfPermissions.
        return all;
    }

    public static boolean hasSelfPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** "" when the request can be run, else why not. */
    public static String formatCheck(JSONObject param) {
        // Rules run in order and the first failure is returned, e.g. valid names with no firstText
        // report "firstText is empty".
        if (param == null || TextUtils.isEmpty(param.optString("permissionName"))) {
            return "permissionName is empty";
        }
        if (TextUtils.isEmpty(param.optString("firstText"))) {
            return "firstText is empty";
        }
        // Names are split untrimmed, so "a, b" fails on " b" because of its leading space.
        for (String permission : param.optString("permissionName").split(",")) {
            if (!isPlatformPermission(permission)) {
                return "unknown permission " + permission;
            }
        }
        return "";
    }

    private static boolean isPlatformPermission(String permission) {
        // Accepts only strings equal to a static field value of android.Manifest.permission, found
        // by reflection.
        for (Field field : Manifest.permission.class.getFields()) {
            try {
                // A field that cannot be read is skipped and does not stop the search.
                if (Modifier.isStatic(field.getModifiers()) && permission.equals(field.get(null))) {
                    return true;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return false;
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    /**
     * E.g. [0, -1, -2] becomes "0,-1,-2"; an empty array gives "".
     */
    public static String joinString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            sb.append(sb.length() == 0 ? "" : ",").append(value);
        }
        return sb.toString();
    }

    /** Opens the app's details page for the result of requestCode. */
    public static void goSetting(int requestCode, String permission, Activity activity) {
        // Opens the app's details page in system settings; the caller's requestCode comes back
        // with the activity result.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
