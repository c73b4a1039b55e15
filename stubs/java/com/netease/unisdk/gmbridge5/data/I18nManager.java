package com.netease.unisdk.gmbridge5.data;

/** Stand-in for the GM web SDK's language holder (outside code). */
public class I18nManager {
    private static I18nInfo info;

    public static void setI18nInfo(I18nInfo i18nInfo) {
        info = i18nInfo;
    }

    public static I18nInfo getI18nInfo() {
        return info;
    }
}
