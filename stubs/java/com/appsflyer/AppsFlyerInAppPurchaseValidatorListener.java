package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's purchase-validation listener (an ad service's outside code). */
public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
