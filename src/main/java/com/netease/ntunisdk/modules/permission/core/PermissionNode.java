package com.netease.ntunisdk.modules.permission.core;

/** A request waiting for the request of the same key to finish. */
public class PermissionNode {
    private final String key;
    private final PermissionHandler value;

    public PermissionNode(String key, PermissionHandler value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public PermissionHandler getValue() {
        return value;
    }
}
