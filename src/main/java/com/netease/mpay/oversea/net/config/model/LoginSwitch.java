/*
 * Pairs a sign-in platform with whether it is offered; Core.init builds one for each loginSwitches
 * entry of the config asset.
 */
package com.netease.mpay.oversea.net.config.model;

import com.netease.mpay.oversea.storage.entity.LoginType;

/** Whether a platform is offered. */
public class LoginSwitch {
    public final LoginType type;
    public final boolean enabled;

    public LoginSwitch(LoginType type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }
}
