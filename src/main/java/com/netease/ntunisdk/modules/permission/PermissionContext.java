package com.netease.ntunisdk.modules.permission;

import android.content.Context;

/** What a permission request runs in. */
public interface PermissionContext {
    /**
     * PermissionRequestProxy casts the result to Activity, so it must return one.
     */
    Context getContext();
}
