package com.netease.mpay.oversea.error;

/** An error the account server (or the connection to it) answered. */
public class ApiError {
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // Reads as the message with the code in brackets, for example "Timeout (1001)".
        return message + " (" + code + ")";
    }
}
