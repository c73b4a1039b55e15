package com.netease.ntunisdk.external.protocol.data;

/** The texts of the protocol screen, from the document's i18n part. */
public class GlobalInfo {
    public String title;
    public String confirm;
    public String accept;
    public String reject;
    public String alertMsg;
    public String alertCancel;
    public String alertConfirm;
}
