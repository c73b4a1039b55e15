/*
 * Builds the passport page address from the configured passportUrl, adding product, device, lang,
 * uid and token as query parameters, which Uri.Builder encodes. Core.init must have run first, or
 * the base is empty.
 */
package com.netease.mpay.oversea.common.api.url;

import android.content.Context;
import android.net.Uri;

import com.netease.mpay.oversea.core.Core;

/** The address of the account's passport page. */
public class PassportUrl {
    public static String build(Context context, String productCode, String deviceId, String language, String uid, String token) {
        return Uri.parse(Core.config().passportUrl).buildUpon().appendQueryParameter("product", productCode)
                .appendQueryParameter("device", deviceId).appendQueryParameter("lang", language)
                .appendQueryParameter("uid", uid).appendQueryParameter("token", token).build().toString();
    }
}
