package com.dev.downloader.exception;

import java.net.UnknownHostException;

/** Resolving the host took longer than the job's dns_timeout. */
public class DnsTimeoutException extends UnknownHostException {
    /**
     * An UnknownHostException, so handlers of failed lookups also catch it.
     */
    public DnsTimeoutException(String message) {
        super(message);
    }
}
