/*
 * Processes the server's reply to an unbind request started by UnbindClickListener, reaching the
 * fragment through listener.outer. On success it updates the fragment's accountInfo and the
 * session's cached AccountDetail, and it shows a message and redraws the lists only while the
 * activity is still alive. A plain failure shows an error alert and leaves the lists as they are.
 * Expired logins and invalid accounts finish the screen with a logout result, and a switched
 * account finishes it with a switch-account result whose login type is forced to GUEST.
 */
package com.netease.mpay.oversea.accountbind;

import android.app.Activity;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ResUtils;
import com.netease.mpay.oversea.accountbind.model.UnbindResult;
import com.netease.mpay.oversea.common.LoginMode;
import com.netease.mpay.oversea.common.api.model.AccountDetail;
import com.netease.mpay.oversea.common.api.model.LoginResult;
import com.netease.mpay.oversea.common.request.RequestCallback;
import com.netease.mpay.oversea.core.Core;
import com.netease.mpay.oversea.error.ApiError;
import com.netease.mpay.oversea.storage.entity.LoginType;
import com.netease.mpay.oversea.ui.ResultHandler;
import com.netease.mpay.oversea.widget.Alerts;

class UnbindRequestCallback extends RequestCallback<UnbindResult> {

    final UnbindClickListener listener;

    UnbindRequestCallback(UnbindClickListener listener, Activity activity, String productCode, LoginMode mode) {
        super(activity, productCode, mode);
        this.listener = listener;
    }

    @Override
    public void onSuccess(UnbindResult response) {
        // The reply can arrive after the activity has closed; then only the cached detail changes.
        boolean alive = listener.outer.activity != null && !listener.outer.activity.isFinishing();
        if (alive) {
            Alerts.Builder.message(listener.outer.activity,
                    ResUtils.getString(listener.outer.activity, R.string.netease_mpay_oversea__unbind_success)).show();
        }
        // The account is marked as changed even if the activity has closed, so the session still
        // records the unbind.
        Core.session().setAccountChanged(true);
        // The new bind state from the response replaces the one held in the fragment's
        // accountInfo.
        listener.outer.accountInfo.bindState = response.getBindState();
        AccountDetail accountDetail = Core.session().getAccountDetail(listener.outer.accountInfo.uid);
        // The platform is removed from the cached names and bindings, and the detail is stored
        // back under the same uid, so refreshLists rebuilds from the session without another
        // fetch.
        accountDetail.names.remove(listener.platform);
        accountDetail.bindings.remove(listener.platform);
        Core.session().putAccountDetail(listener.outer.accountInfo.uid,
                accountDetail);
        if (alive) {
            listener.outer.refreshLists();
        }
    }

    @Override
    public void onFailure(int resultCode, ApiError resultMessage) {
        // No alert is shown once the activity is gone, and the dismiss handler does nothing, so
        // the lists keep their previous state.
        if (listener.outer.activity == null || listener.outer.activity.isFinishing()) {
            return;
        }
        Alerts.Builder.error(listener.outer.activity, resultMessage,
                new Alerts.OnDismiss() {
                    @Override
                    public void onDismiss() {

                    }
                }).show();
    }

    @Override
    public void onLoginExpired(final ApiError resultMessage) {
        // The logout result uses the fragment's default BIND_USER mode together with the server's
        // error.
        listener.outer.navigator.finish(new ResultHandler.LogoutResult(BindAccountFragment.defaultMode, resultMessage),
                listener.outer.transmissionData.getExtras());
    }

    @Override
    public void onSwitchAccount(final String serverTime, LoginResult resultMessage) {
        resultMessage.loginType = LoginType.GUEST;
        listener.outer.navigator.finish(new ResultHandler.SwitchAccountResult(LoginMode.SWITCH_ACCOUNT,
                        serverTime,
                        resultMessage),
                listener.outer.transmissionData.getExtras());
    }

    @Override
    public void onAccountInvalid(final ApiError resultMessage) {
        listener.outer.navigator.finish(new ResultHandler.LogoutResult(BindAccountFragment.defaultMode, resultMessage),
                listener.outer.transmissionData.getExtras());
    }

}
