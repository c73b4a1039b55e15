package com.netease.mpay.oversea.common.api.model;

import com.netease.mpay.oversea.storage.entity.LoginType;

import java.util.HashMap;
import java.util.Map;

/** The platforms an account is bound to, and the account name on each. */
public class AccountDetail {
    public final Map<LoginType, String> names = new HashMap<>();
    public final Map<LoginType, Boolean> bindings = new HashMap<>();

    public boolean isBound(LoginType type) {
        // A type with no entry counts as unbound.
        return Boolean.TRUE.equals(bindings.get(type));
    }

    public String getAccountName(LoginType type) {
        String name = names.get(type);
        // Empty when no name is stored for the type.
        return name == null ? "" : name;
    }
}
