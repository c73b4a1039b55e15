/*
 * Posts the account's product, uid, token and ticket to /account/detail through an ApiRequest, and
 * turns the answer's bindings object into an AccountDetail keyed by LoginType; after start, the
 * callback gets it on the UI thread.
 */
package com.netease.mpay.oversea.common.request;

import android.app.Activity;

import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.common.api.model.AccountDetail;
import com.netease.mpay.oversea.storage.entity.LoginType;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Asks the account server which platforms the account is bound to: /account/detail, answering {"bindings":{type:name}}. */
public class AccountDetailRequest {
    private final ApiRequest<AccountDetail> request;

    public AccountDetailRequest(Activity activity, String productCode, LoginMode mode, String uid, String token, String ticket,
                                boolean refresh, RequestCallback<AccountDetail> callback) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("product", productCode);
        form.put("uid", uid);
        form.put("token", token);
        form.put("ticket", ticket);
        request = new ApiRequest<>("/account/detail", form, callback, data -> {
            AccountDetail detail = new AccountDetail();
            JSONObject bindings = data.optJSONObject("bindings");
            // A missing bindings object gives an empty iterator, so the detail comes back with no
            // platform bound rather than failing.
            for (Iterator<String> it = bindings == null ? Collections.emptyIterator() : bindings.keys(); it.hasNext(); ) {
                String type = it.next();
                // Keys "google" and "foo" give GOOGLE and UNKNOWN; two unrecognised keys both map
                // to UNKNOWN, and the later name overwrites the earlier.
                detail.bindings.put(LoginType.of(type), true);
                detail.names.put(LoginType.of(type), bindings.getString(type));
            }
            return detail;
        });
    }

    public void start() {
        request.start();
    }
}
