package com.appsflyer.share;

import android.content.Context;

/** Stand-in for the AppsFlyer SDK's invite helper (an ad service's outside code). */
public class ShareInviteHelper {
    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator();
    }
}
