package com.netease.mpay.oversea.accountbind.model;

/** The account's bind state after an unbind. */
public class UnbindResult {
    /**
     * Read with optInt, so it is 0 when the answer has no bind_state.
     */
    private final int bindState;

    public UnbindResult(int bindState) {
        this.bindState = bindState;
    }

    public int getBindState() {
        return bindState;
    }
}
