package com.netease.ntunisdk.download;

public final class R {
    public static final class string {
        public static final int app_name = 2131296261;
    }
}
