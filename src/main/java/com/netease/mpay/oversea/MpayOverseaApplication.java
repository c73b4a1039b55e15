package com.netease.mpay.oversea;

import android.app.Application;
import android.content.Context;

import com.netease.mpay.oversea.core.Core;

/** The account SDK's part of the app's start: its settings, and the LINE sign-in. */
public class MpayOverseaApplication {
    public static void onCreate(Context context) throws Exception {
        // Throws when the settings asset is missing or is not valid JSON.
        Core.init(context);
    }

    public static void initLineGame(Application application) {
        // Hands the application to LoginEntry to set up that platform's sign-in.
        LoginEntry.initLine(application);
    }
}
