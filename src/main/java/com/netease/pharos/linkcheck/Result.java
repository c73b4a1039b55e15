package com.netease.pharos.linkcheck;

import java.util.UUID;

/** The link test run of this process. */
public class Result {
    /**
     * Built when the class loads, so every caller sees the same id for the life of the process.
     */
    private static final Result INSTANCE = new Result();
    /**
     * A new random UUID each process; it never changes once made.
     */
    private final String linktestId = UUID.randomUUID().toString();

    public static Result getInstance() {
        return INSTANCE;
    }

    /** The id of the current test run. */
    public String getLinktestId() {
        return linktestId;
    }
}
