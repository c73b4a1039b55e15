/*
 * Handles the positive button of the unbind confirmation: it sends an UnbindRequest for one
 * platform using the fragment's uid and token as they are at click time. The reply goes to an
 * UnbindRequestCallback, which reaches back into the same fragment through this listener's outer
 * field.
 */
package com.netease.mpay.oversea.accountbind;

import android.content.DialogInterface;

import com.netease.mpay.oversea.accountbind.request.UnbindRequest;
import com.netease.mpay.oversea.core.Core;
import com.netease.mpay.oversea.storage.entity.LoginType;

class UnbindClickListener implements DialogInterface.OnClickListener {
    final BindAccountFragment outer;
    final LoginType platform;

    UnbindClickListener(BindAccountFragment outer, LoginType platform) {
        this.outer = outer;
        this.platform = platform;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // accountInfo is read when the button is clicked, not when the dialog was built, so a
        // refetch in between changes which uid and token are sent.
        UnbindRequest unbindRequest = new UnbindRequest(outer.activity,
                Core.config().getProductCode(),
                outer.accountInfo.uid,
                outer.accountInfo.token,
                platform,
                new UnbindRequestCallback(this,
                        outer.activity,
                        Core.config().getProductCode(),
                        outer.transmissionData.mode));
        unbindRequest.start();
    }
}
