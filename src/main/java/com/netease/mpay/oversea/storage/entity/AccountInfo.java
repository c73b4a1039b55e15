package com.netease.mpay.oversea.storage.entity;

/** A signed-in account: its uid, the token and ticket of its session, and how it is bound. */
public class AccountInfo {
    public String uid;
    public String token;
    public String ticket;
    /**
     * The constructor leaves bindState unset, so it starts at 0.
     */
    public int bindState;

    public AccountInfo(String uid, String token, String ticket) {
        this.uid = uid;
        this.token = token;
        this.ticket = ticket;
    }
}
