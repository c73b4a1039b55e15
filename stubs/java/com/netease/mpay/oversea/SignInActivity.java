package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.core.Core;
import com.netease.mpay.oversea.error.ApiError;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.entity.AccountInfo;
import com.netease.mpay.oversea.storage.record.Account;
import com.netease.mpay.oversea.ui.ResultHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the account SDK's sign-in pages (a sign-in service, not rebuilt): the user signs in
 * to the platform ("platform" extra) at once, and the account server binds it to the account
 * named by "account_id" (which then is the current user), else to the current one
 * (POST /account/bind); the page ends with LOGIN_SUCCESS, or CANCEL with the server's error. With
 * platform "reset" it is the reset-password page, which ends at once.
 */
public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String platform = getIntent().getStringExtra("platform");
        String mode = getIntent().getStringExtra("mode");
        LoginMode loginMode = mode == null ? LoginMode.BIND_USER : LoginMode.valueOf(mode);
        if ("reset".equals(platform)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Storage storage = new Storage(this, Core.config().getProductCode());
        String accountId = getIntent().getStringExtra("account_id");
        Account named = accountId == null ? null : storage.accounts().find(accountId);
        AccountInfo user = accountId == null ? storage.users().getCurrent() : named == null ? null : named.toAccountInfo();
        new Thread(() -> {
            JSONObject answer = user == null ? null : post("/account/bind", "uid", user.uid, "token", user.token,
                    "type", platform, "name", platform + " user");
            new Handler(Looper.getMainLooper()).post(() -> {
                if (answer != null && answer.optInt("code") == 0) {
                    if (named != null) {
                        storage.users().setCurrent(named); // signed in to the named account
                    }
                    setResult(RESULT_OK, new ResultHandler.Result(ResultHandler.ResultCode.LOGIN_SUCCESS, loginMode).toIntent());
                } else {
                    ApiError error = new ApiError(answer == null ? -1 : answer.optInt("code"),
                            answer == null ? "sign-in failed" : answer.optString("message"));
                    setResult(RESULT_OK, new ResultHandler.ErrorResult(ResultHandler.ResultCode.CANCEL, loginMode, error).toIntent());
                }
                finish();
            });
        }).start();
    }

    static void login(Context context, String platform, Runnable done) {
        new Thread(() -> {
            JSONObject answer = post("/account/login", "type", platform);
            if (answer != null && answer.optInt("code") == 0) {
                JSONObject data = answer.optJSONObject("data");
                new Storage(context, Core.config().getProductCode()).users()
                        .setCurrent(new Account(data.optString("uid"), data.optString("token"), data.optString("ticket")));
            }
            new Handler(Looper.getMainLooper()).post(done);
        }).start();
    }

    static JSONObject post(String path, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(Core.config().serverUrl + path).openConnection();
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
