/*
 * Holds what an account page was opened with: the mode, the account id, whether a back button
 * shows, the game's extras and a login type, all fixed at construction. LoginData is a lighter
 * form whose login type is set afterwards through withType.
 */
package com.netease.mpay.oversea.ui;

import android.os.Bundle;

import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.storage.entity.LoginType;

/** What a page was opened with: the mode, the account it works on, the platform asked for and the game's extras. */
public class TransmissionData {
    public static class LoginData {
        public final LoginMode mode;
        public final String accountId;
        public final Bundle extras;
        private LoginType type;

        public LoginData(LoginMode mode, String accountId, Bundle extras) {
            this.mode = mode;
            this.accountId = accountId;
            // Extras are never null, so readers can call Bundle getters without a check.
            this.extras = extras == null ? new Bundle() : extras;
        }

        public LoginData(LoginMode mode, Bundle extras) {
            this(mode, null, extras);
        }

        /**
         * Sets the type on this same object and returns it, so it can be chained after the
         * constructor; the type stays null until this is called.
         */
        public LoginData withType(LoginType type) {
            this.type = type;
            return this;
        }

        public LoginType getType() {
            return type;
        }
    }

    public final LoginMode mode;
    public final String accountId;
    public final boolean showBack;
    private final Bundle extras;
    private final LoginType loginType;

    public TransmissionData(LoginMode mode, String accountId, boolean showBack, Bundle extras, LoginType loginType) {
        this.mode = mode;
        this.accountId = accountId;
        this.showBack = showBack;
        // Same rule as LoginData: a null Bundle becomes an empty one, so getExtras never returns
        // null.
        this.extras = extras == null ? new Bundle() : extras;
        this.loginType = loginType;
    }

    public Bundle getExtras() {
        return extras;
    }

    public LoginType getLoginType() {
        return loginType;
    }
}
