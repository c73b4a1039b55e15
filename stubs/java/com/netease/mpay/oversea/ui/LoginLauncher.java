package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.SignInActivity;
import com.netease.mpay.oversea.ui.base.LoginHost;

/**
 * Stand-in for the account SDK's in-host sign-in flows (a sign-in service, not rebuilt): start()
 * is the email sign-in, which binds the email to the account and answers request 27;
 * startWith(target) is the reset-password page, which answers request 34.
 */
public class LoginLauncher {
    private final Activity activity;
    private final TransmissionData.LoginData data;

    public LoginLauncher(Activity activity, LoginHost host, TransmissionData.LoginData data, ResultHandler handler) {
        this.activity = activity;
        this.data = data;
    }

    public void start() {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class)
                .putExtra("platform", data.getType().getId()).putExtra("mode", data.mode.name())
                .putExtra("account_id", data.accountId), 27);
    }

    public void startWith(String target) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class).putExtra("platform", "reset")
                .putExtra("mode", data.mode.name()), 34);
    }
}
