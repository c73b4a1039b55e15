package com.netease.mpay.oversea.ui;

import android.content.Context;

import com.netease.mpay.oversea.storage.entity.LoginType;

/** A platform in a bind list, with what its row shows. */
public class PlatformItem<T> {
    /** A row's icon, account name, whether it is bound and its style. */
    public static class Info {
        public final int icon;
        public final String account;
        public final boolean bound;
        public final int style;

        public Info(int icon, String account, boolean bound, int style) {
            this.icon = icon;
            this.account = account;
            this.bound = bound;
            this.style = style;
        }
    }

    public final LoginType type;
    /**
     * Carries the row's data; in the bind lists it is an Info.
     */
    public final T tag;

    public PlatformItem(LoginType type, T tag) {
        this.type = type;
        this.tag = tag;
    }

    private static int icon(Context context, String name) {
        // getIdentifier returns 0 when the app's package has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The platform's icon (drawable netease_mpay_oversea__login_&lt;id&gt;); small is the same picture. */
    public static int getBoundIcon(Context context, LoginType type, boolean small) {
        // small is ignored. GOOGLE, for example, uses netease_mpay_oversea__login_google for both
        // sizes.
        return icon(context, "netease_mpay_oversea__login_" + type.getId());
    }

    /** The platform's greyed icon (drawable netease_mpay_oversea__login_&lt;id&gt;_gray). */
    public static int getUnboundIcon(Context context, LoginType type, boolean small) {
        // small is ignored here too. A platform with no _gray drawable gets id 0.
        return icon(context, "netease_mpay_oversea__login_" + type.getId() + "_gray");
    }
}
