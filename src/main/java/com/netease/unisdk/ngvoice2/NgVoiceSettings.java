/*
 * Holds process-wide static configuration for voice recording, covering duration limits, upload
 * and storage targets, user-agent and user fields, language, multi-user support and permission-tip
 * text. It can print all of these values as one string. Callers set the fields directly, and the
 * defaults given here apply until they do.
 */
package com.netease.unisdk.ngvoice2;

/**
 * 配置
 */
final public class NgVoiceSettings {

    // 录音的最大时长 毫秒
    public static int maxDuration = 3 * 60 * 1000;
    // 录音的最小时长 毫秒
    public static int minDuration = 1000;
    public static String url;
    /**
     * 存储录音的路径
     */
    public static String local_path;
    public static int use_AMRWB;
    public static String useragent;
    public static String uid;
    public static String host = "89";
    public static String tousers = "_1_";
    public static String keep_type = "week";
    /**
     * 设置语言
     */
    public static String lang;
    /**
     * 说白了就是，支不支持多人语音
     */
    public static boolean supportMultiPlay;
    /**
     * 申请权限后的提示内容
     */
    public static String UNISDK_PERMISSION_TIPS;

    /**
     * 启用UNISDK权限提示
     */
    public static int ENABLE_UNISDK_PERMISSION_TIPS = 0;
    /**
     * 权限设置后生效，要不要提示用户自己点击去设置
     */
    public static String TIP_SETPERMISSIONINAPPSETTING;

    /**
     * The private constructor blocks instantiation, so all state is reached through the static
     * fields.
     */
    private NgVoiceSettings() {

    }

    /**
     * Reads every field when called. String values are wrapped in single quotes, while numbers and
     * the boolean are not, and a null string prints as null.
     */
    public static String settingToString() {
        return "NgVoiceSettings{" +
                "maxDuration=" + maxDuration +
                ", minDuration=" + minDuration +
                ", url='" + url + '\'' +
                ", local_path='" + local_path + '\'' +
                ", use_AMRWB=" + use_AMRWB +
                ", useragent='" + useragent + '\'' +
                ", uid='" + uid + '\'' +
                ", host='" + host + '\'' +
                ", tousers='" + tousers + '\'' +
                ", keep_type='" + keep_type + '\'' +
                ", lang='" + lang + '\'' +
                ", supportMultiPlay=" + supportMultiPlay +
                ", ENABLE_UNISDK_PERMISSION_TIPS=" + ENABLE_UNISDK_PERMISSION_TIPS +
                ", UNISDK_PERMISSION_TIPS='" + UNISDK_PERMISSION_TIPS + '\'' +
                ", TIP_SETPERMISSIONINAPPSETTING='" + TIP_SETPERMISSIONINAPPSETTING + '\'' +
                '}';
    }
}
