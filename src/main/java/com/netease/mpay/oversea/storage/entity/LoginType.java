package com.netease.mpay.oversea.storage.entity;

/** The ways to sign in; all but GUEST, INHERIT and UNKNOWN are platforms an account can be bound to. */
public enum LoginType {
    GUEST("guest"), INHERIT("inherit"), UNKNOWN("unknown"), EMAIL("email"), PASSPORT("passport"), GOOGLE("google"),
    FACEBOOK("facebook"), APPLE("apple"), TWITTER("twitter"), LINE("line"), WECHAT("wechat"), TIKTOK("tiktok"), VK("vk");

    /**
     * Ids are lower case, and of() matches them ignoring case.
     */
    private final String id;

    LoginType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isEmail() {
        return this == EMAIL;
    }

    public boolean isPassport() {
        return this == PASSPORT;
    }

    /** A platform the bind screen binds straight away when it is opened for it. */
    public boolean isDirectBind() {
        return this != GUEST && this != INHERIT && this != UNKNOWN;
    }

    /**
     * An id that matches no constant, null included, gives UNKNOWN and never null; "Google" gives
     * GOOGLE.
     */
    public static LoginType of(String id) {
        for (LoginType t : values()) {
            if (t.id.equalsIgnoreCase(id)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
