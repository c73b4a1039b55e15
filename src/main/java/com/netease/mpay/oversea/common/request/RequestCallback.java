package com.netease.mpay.oversea.common.request;

import android.app.Activity;

import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.common.api.model.LoginResult;
import com.netease.mpay.oversea.error.ApiError;
import com.netease.mpay.oversea.storage.entity.LoginType;

import org.json.JSONObject;

/**
 * The answer of an account-server request, on the UI thread. The server answers
 * {"code":n,"message":m,"data":{...}}: 0 success, 1001 login expired, 1002 account invalid, 1003
 * switch account (data holds server_time and the account: uid, token), anything else a failure;
 * no answer is a failure of code -1.
 */
public abstract class RequestCallback<T> {
    protected final Activity activity;
    protected final String productCode;
    protected final LoginMode mode;

    public RequestCallback(Activity activity, String productCode, LoginMode mode) {
        this.activity = activity;
        this.productCode = productCode;
        this.mode = mode;
    }

    public abstract void onSuccess(T result);

    public abstract void onFailure(int resultCode, ApiError error);

    public abstract void onLoginExpired(ApiError error);

    public abstract void onAccountInvalid(ApiError error);

    public abstract void onSwitchAccount(String serverTime, LoginResult result);

    public interface Parser<T> {
        T parse(JSONObject data) throws Exception;
    }

    /** Sorts the answer (null when there was none) into the callbacks, on the UI thread. */
    void deliver(JSONObject answer, Parser<T> parser) {
        // runOnUiThread runs at once when already on the UI thread, and posts otherwise.
        activity.runOnUiThread(() -> {
            if (answer == null) {
                onFailure(-1, new ApiError(-1, "network error"));
                return;
            }
            // An answer with no code counts as -1 and goes to onFailure.
            int code = answer.optInt("code", -1);
            ApiError error = new ApiError(code, answer.optString("message"));
            // data defaults to an empty object, so the parser and the 1003 branch never see null.
            JSONObject data = answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
            switch (code) {
                case 0:
                    try {
                        // An exception from the parser, or from onSuccess itself, is reported as
                        // failure -1 with the exception's text.
                        onSuccess(parser.parse(data));
                    } catch (Exception e) {
                        onFailure(-1, new ApiError(-1, "bad answer: " + e));
                    }
                    break;
                case 1001:
                    onLoginExpired(error);
                    break;
                case 1002:
                    onAccountInvalid(error);
                    break;
                case 1003:
                    LoginResult result = new LoginResult();
                    result.uid = data.optString("uid");
                    result.token = data.optString("token");
                    // Missing fields come through as empty strings.
                    result.loginType = LoginType.of(data.optString("type"));
                    onSwitchAccount(data.optString("server_time"), result);
                    break;
                default:
                    onFailure(code, error);
            }
        });
    }
}
