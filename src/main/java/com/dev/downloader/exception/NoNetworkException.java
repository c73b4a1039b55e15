package com.dev.downloader.exception;

import java.io.IOException;

/** The device has no usable network for the request. */
public class NoNetworkException extends IOException {
    /**
     * An IOException, so OkHttp fails the call with it like other I/O errors.
     */
    public NoNetworkException(String message) {
        super(message);
    }
}
