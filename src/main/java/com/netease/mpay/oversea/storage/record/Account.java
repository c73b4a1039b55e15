/*
 * An account as Storage keeps it, by id with its token and ticket; toAccountInfo copies these into
 * a new AccountInfo whose bindState stays 0.
 */
package com.netease.mpay.oversea.storage.record;

import com.netease.mpay.oversea.storage.entity.AccountInfo;

/** A stored account, by its id. */
public class Account {
    public final String id;
    public final String token;
    public final String ticket;

    public Account(String id, String token, String ticket) {
        this.id = id;
        this.token = token;
        this.ticket = ticket;
    }

    public AccountInfo toAccountInfo() {
        return new AccountInfo(id, token, ticket);
    }
}
