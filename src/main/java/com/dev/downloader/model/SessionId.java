/*
 * Makes a random session id from a UUID's 32 hex digits without hyphens; OrbitId reads it.
 */
package com.dev.downloader.model;

import java.util.UUID;

/** One job's session. */
public class SessionId {
    final String value;

    private SessionId(String value) {
        this.value = value;
    }

    public static SessionId newInstance() {
        return new SessionId(UUID.randomUUID().toString().replace("-", ""));
    }
}
