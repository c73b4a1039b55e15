package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.mpay.oversea.ui.TransmissionData;

/**
 * Stand-in for the account SDK's platform sign-in (a sign-in service, not rebuilt). launch() signs
 * the user in to the chosen platform and has the account server bind it to the account the data
 * names, else the current one (SignInActivity), answering request 27 with the result the bind
 * screen reads. login() signs the game in, so that it has a user to open the bind screen for.
 * WeChat's and LINE's parts only take note.
 */
public class LoginEntry {
    private static final String TAG = "LoginEntry";

    public static void launch(Activity activity, String platformId, TransmissionData.LoginData data) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class).putExtra("platform", platformId)
                .putExtra("mode", data.mode.name()).putExtra("account_id", data.accountId), 27);
    }

    /** Signs in on the account server with the platform and stores the account as the current user. */
    public static void login(Context context, String platformId, Runnable done) {
        SignInActivity.login(context, platformId, done);
    }

    public static void onWeChatResponse(Intent response) {
        Log.i(TAG, "WeChat response " + response.getExtras());
    }

    public static void initLine(Application application) {
        Log.i(TAG, "LINE sign-in ready");
    }
}
