/*
 * Carries how an account flow ended between activities as Intent extras. Each Result subclass
 * fixes its ResultCode, and toIntent writes "result_code", "mode" and the subclass's own fields.
 * parse reads those extras back into the matching subclass, so both sides must agree on the keys.
 * A result may come back as a different class than it was written as: parse builds a plain Result
 * for CLOSE and LOGIN_SUCCESS, and restores only the uid and login type of a SWITCH_ACCOUNT login.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.common.api.model.LoginResult;
import com.netease.mpay.oversea.error.ApiError;
import com.netease.mpay.oversea.storage.entity.LoginType;

/** How an account flow ended, and how that travels in an Intent ("result_code" and the details). */
public class ResultHandler {
    public enum ResultCode {
        LOGIN_SUCCESS, CANCEL, CLOSE, LOGOUT, FAILURE, SWITCH_ACCOUNT
    }

    public static class Result {
        public final ResultCode code;
        public final LoginMode mode;

        public Result(ResultCode code, LoginMode mode) {
            this.code = code;
            this.mode = mode;
        }

        public Intent toIntent() {
            // Codes and modes travel as enum names so parse can turn them back with valueOf; a
            // null mode is written as a null string and read back as null.
            return new Intent().putExtra("result_code", code.name()).putExtra("mode", mode == null ? null : mode.name());
        }
    }

    public static class ErrorResult extends Result {
        public final ApiError error;

        public ErrorResult(ResultCode code, LoginMode mode, ApiError error) {
            super(code, mode);
            this.error = error;
        }

        @Override
        public Intent toIntent() {
            // A missing error is written as code 0 and a null message, but the "error" key is
            // still put, so parse sees hasExtra("error") and rebuilds an ApiError(0, null) rather
            // than null.
            return super.toIntent().putExtra("error_code", error == null ? 0 : error.code)
                    .putExtra("error", error == null ? null : error.message);
        }
    }

    public static class CloseResult extends Result {
        public CloseResult(LoginMode mode) {
            super(ResultCode.CLOSE, mode);
        }
    }

    public static class LogoutResult extends ErrorResult {
        public LogoutResult(LoginMode mode, ApiError error) {
            super(ResultCode.LOGOUT, mode, error);
        }
    }

    public static class FailureResult extends Result {
        public final String reason;

        public FailureResult(String reason) {
            // A failure carries no mode; only its reason string travels.
            super(ResultCode.FAILURE, null);
            this.reason = reason;
        }

        @Override
        public Intent toIntent() {
            return super.toIntent().putExtra("reason", reason);
        }
    }

    public static class SwitchAccountResult extends Result {
        public final String serverTime;
        public final LoginResult login;

        public SwitchAccountResult(LoginMode mode, String serverTime, LoginResult login) {
            super(ResultCode.SWITCH_ACCOUNT, mode);
            this.serverTime = serverTime;
            this.login = login;
        }

        @Override
        public Intent toIntent() {
            // login must not be null, since its uid is read directly; the login type travels as
            // its id, or null when the login has none.
            return super.toIntent().putExtra("server_time", serverTime).putExtra("uid", login.uid)
                    .putExtra("login_type", login.loginType == null ? null : login.loginType.getId());
        }
    }

    private final Activity activity;
    private final boolean finishOnResult;
    private final boolean showErrors;

    public ResultHandler(Activity activity, boolean finishOnResult, boolean showErrors) {
        this.activity = activity;
        this.finishOnResult = finishOnResult;
        this.showErrors = showErrors;
    }

    /** The result an Intent carries, or null when it carries none. */
    public static Result parse(Intent data) {
        // An Intent without "result_code", such as one from a page that set no result, yields null
        // rather than a Result.
        if (data == null || data.getStringExtra("result_code") == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a name that is not a ResultCode, so the
        // writer and the reader must share this enum.
        ResultCode code = ResultCode.valueOf(data.getStringExtra("result_code"));
        String m = data.getStringExtra("mode");
        LoginMode mode = m == null ? null : LoginMode.valueOf(m);
        ApiError error = data.hasExtra("error") ? new ApiError(data.getIntExtra("error_code", 0), data.getStringExtra("error")) : null;
        switch (code) {
            case LOGOUT:
                return new LogoutResult(mode, error);
            case CANCEL:
                // A CANCEL may or may not carry an error, and only with one is it an ErrorResult,
                // so callers must test with instanceof before reading it.
                return error != null ? new ErrorResult(code, mode, error) : new Result(code, mode);
            case SWITCH_ACCOUNT:
                // Only the uid and login type are set from the Intent; nothing else of the
                // original login travels.
                LoginResult login = new LoginResult();
                login.uid = data.getStringExtra("uid");
                login.loginType = LoginType.of(data.getStringExtra("login_type"));
                return new SwitchAccountResult(mode, data.getStringExtra("server_time"), login);
            case FAILURE:
                return new FailureResult(data.getStringExtra("reason"));
            // LOGIN_SUCCESS and CLOSE come back as a plain Result; a CLOSE is not rebuilt as a
            // CloseResult, so test its code, not its class.
            default:
                return new Result(code, mode);
        }
    }
}
