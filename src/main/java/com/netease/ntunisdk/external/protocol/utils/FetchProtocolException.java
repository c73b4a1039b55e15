package com.netease.ntunisdk.external.protocol.utils;

/** The protocol could be neither fetched nor read from its saved copy. */
public class FetchProtocolException extends Exception {
    public FetchProtocolException() {
        // The message is fixed and no cause is attached.
        super("protocol not fetched");
    }
}
