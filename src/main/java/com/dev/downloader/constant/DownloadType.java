package com.dev.downloader.constant;

/** The job's "type": each value is what the job names it by. */
public enum DownloadType {
    Other("other"), Update("update"), List("list"), Gdl("gdl"), Gph("gph"), Gsf("gsf"), Patch("patch");

    /**
     * The exact string the job uses; it differs from the constant's name.
     */
    public final String value;

    DownloadType(String value) {
        this.value = value;
    }
}
