package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the AppsFlyer SDK (an ad service, not rebuilt; the registry's build differs from
 * the one this code was written against). Keeps the sharing filter and the OneLink template id.
 * Purchase validation is a billing check: it fails unless a test's own call sets it valid.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static boolean purchasesValidForTest;
    private String[] sharingFilter = new String[0];
    private String oneLinkTemplateId;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** For tests only: the answer of purchase validation. */
    public static void setPurchasesValidForTest(boolean valid) {
        purchasesValidForTest = valid;
    }

    public void setSharingFilterForPartners(String... partners) {
        sharingFilter = partners.clone();
        Log.i(TAG, "sharing filter " + Arrays.toString(sharingFilter));
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, String additionalParameters) {
        Log.i(TAG, "validate purchase " + price + " " + currency + " " + additionalParameters);
        if (validatorListener == null) {
            return;
        }
        // The answer comes at once, on the calling thread, from the test flag; the AppsFlyer SDK
        // validates with its servers instead.
        if (purchasesValidForTest) {
            validatorListener.onValidateInApp();
        } else {
            validatorListener.onValidateInAppFailure("purchase not validated");
        }
    }

    public void setAppInviteOneLink(String templateId) {
        oneLinkTemplateId = templateId;
    }

    public String getAppInviteOneLink() {
        return oneLinkTemplateId;
    }
}
