/*
 * Builds the unbind form (product, uid, token, platform id) and wraps it in an ApiRequest whose
 * parser reads bind_state into an UnbindResult. start sends it on a background thread, and the
 * callback gets the result on the UI thread.
 */
package com.netease.mpay.oversea.accountbind.request;

import android.app.Activity;

import com.netease.mpay.oversea.accountbind.model.UnbindResult;
import com.netease.mpay.oversea.common.request.ApiRequest;
import com.netease.mpay.oversea.common.request.RequestCallback;
import com.netease.mpay.oversea.storage.entity.LoginType;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks the account server to unbind a platform: /account/unbind, answering {"bind_state":n}. */
public class UnbindRequest {
    private final ApiRequest<UnbindResult> request;

    public UnbindRequest(Activity activity, String productCode, String uid, String token, LoginType platform,
                         RequestCallback<UnbindResult> callback) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("product", productCode);
        form.put("uid", uid);
        form.put("token", token);
        form.put("type", platform.getId());
        // optInt gives 0 when bind_state is missing or not a number.
        request = new ApiRequest<>("/account/unbind", form, callback, data -> new UnbindResult(data.optInt("bind_state")));
    }

    public void start() {
        request.start();
    }
}
