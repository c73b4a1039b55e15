package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

/** Stand-in for the SDK framework's application hook base (outside code). */
public abstract class SdkApplication {
    protected Context myCtx;

    public SdkApplication(Context context) {
        myCtx = context;
    }

    public void handleOnApplicationAttachBaseContext(Context base, Application application) {
    }

    public void handleOnApplicationOnCreate(Context context, Application application) {
    }

    public abstract String getChannel();
}
