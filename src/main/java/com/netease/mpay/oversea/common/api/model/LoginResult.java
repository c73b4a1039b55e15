package com.netease.mpay.oversea.common.api.model;

import com.netease.mpay.oversea.storage.entity.LoginType;

/** The account a sign-in gave: its uid and token, and the way it signed in. */
public class LoginResult {
    /**
     * Filled field by field from an answer. A field the answer lacks comes through empty.
     */
    public String uid;
    public String token;
    public LoginType loginType;
}
