package com.netease.mpay.oversea.common;

/** Why the account screens are open. */
public enum LoginMode {
    LOGIN, BIND_USER, BIND_ACCOUNT, BIND_RESET_PWD, SWITCH_ACCOUNT;

    /** Modes that work on a given account (accountId) rather than the current user. */
    public static boolean targetsAccount(LoginMode mode) {
        // Only BIND_ACCOUNT does so.
        return mode == BIND_ACCOUNT;
    }
}
