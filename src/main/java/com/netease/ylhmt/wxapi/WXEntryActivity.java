/*
 * Empty WeChatEntryActivity subclass in this wxapi package; all behaviour is inherited.
 */
package com.netease.ylhmt.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity {

}
