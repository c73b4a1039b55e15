/*
 * Maps a failed request's IOException onto the item task's finishState, so the kind of network
 * failure is kept for later. A task already marked Cancel keeps that state.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.task.ItemTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** The item's error for a failed request. */
public class ErrorStateUtil {
    public static void setErrorCode(ItemTask task, IOException e) {
        if (task.finishState == ErrorState.Cancel) {
            return;
        }
        // DnsTimeoutException is tested before UnknownHostException, so it keeps its own state
        // even if it is a subtype of it; anything unmatched ends as LinkError.
        if (e instanceof DnsTimeoutException) {
            task.finishState = ErrorState.DnsTimeout;
        } else if (e instanceof UnknownHostException) {
            task.finishState = ErrorState.InvalidDomain;
        } else if (e instanceof SSLException) {
            task.finishState = ErrorState.CertificateError;
        } else if (e instanceof SocketTimeoutException) {
            task.finishState = ErrorState.ReadContentTimeout;
        } else {
            task.finishState = ErrorState.LinkError;
        }
    }
}
