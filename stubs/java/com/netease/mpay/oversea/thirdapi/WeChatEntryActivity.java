package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.oversea.LoginEntry;

/** Stand-in for the account SDK's WeChat callback activity (sign-in service): hands the callback on and ends. */
public class WeChatEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginEntry.onWeChatResponse(getIntent());
        finish();
    }
}
