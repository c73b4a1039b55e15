package com.dev.downloader.model;

/** The id of a job in events, headers and reports: its session and its start time. */
public class OrbitId {
    private final String value;

    private OrbitId(String value) {
        this.value = value;
    }

    public static OrbitId newInstance(SessionId sessionId) {
        // For example, session "ab12" at 255 ms gives "ab12-ff". Two ids of one session made in
        // the same millisecond are equal.
        return new OrbitId(sessionId.value + "-" + Long.toHexString(System.currentTimeMillis()));
    }

    public String value() {
        return value;
    }
}
