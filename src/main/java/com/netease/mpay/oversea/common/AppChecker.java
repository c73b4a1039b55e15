/*
 * Tells whether a platform's Android app is installed by asking the package manager for each of
 * its package ids in turn.
 */
package com.netease.mpay.oversea.common;

import android.content.Context;
import android.content.pm.PackageManager;

/** Whether a platform's app is installed, as its sign-in needs it. */
public class AppChecker {
    /**
     * Returns true at the first package found; NameNotFoundException means that id is absent, so
     * the loop goes on, and when no id is found the answer is false.
     */
    private static boolean installed(Context context, String... packages) {
        for (String p : packages) {
            try {
                context.getPackageManager().getPackageInfo(p, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    public static boolean isWechatAvailable(Context context) {
        return installed(context, "com.tencent.mm");
    }

    public static boolean isTiktokAvailable(Context context) {
        // Either of these two package ids counts as installed.
        return installed(context, "com.zhiliaoapp.musically", "com.ss.android.ugc.trill");
    }

    public static boolean isVkAvailable(Context context) {
        return installed(context, "com.vkontakte.android");
    }
}
