package com.netease.unisdk.gmbridge5;

/** Stand-in for the GM web SDK's launch settings (outside code). */
public class GmSettings {
    public static int ORIENTATION;
    public static int THEME_TRANSLUCENT;
    public static int CUTOUT_MODE_SHORT_EDGES;
    public static int CUTOUT_MARGIN;
    public static int CUTOUT_BLACK_BORDER;
    public static String CUTOUT_BLACK_BORDER_COLOR;
    public static String WEBVIEW_BACKGROUND_COLOR;
    public static int ENABLE_UNISDK_PERMISSION_TIPS;
    public static String UNISDK_PERMISSION_TIPS;
    public static String UNISDK_GM_PERMISSION_RECORD_TIPS;
    public static String USERAGENT_CHANNEL;
    public static String USERAGENT_UDID;
    public static String USERAGENT_EXTEND;
    public static String UNISDK_PERMISSION_TIPS2;
    public static int DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN;
    public static int DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO;
    public static int GM_WEBVIEW_SINGLE_PROCESS;
}
