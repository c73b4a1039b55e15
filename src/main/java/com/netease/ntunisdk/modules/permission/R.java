package com.netease.ntunisdk.modules.permission;

/* 自动生成的类 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int netease_permissionkit_sdk__dialog_ui = 0x7f0700a2;
    }

    public static final class string {
        private string() {}

        public static final int netease_permissionkit_sdk__dialog_ui_allow = 0x7f0901b7;
        public static final int netease_permissionkit_sdk__dialog_ui_content = 0x7f0901b8;
        public static final int netease_permissionkit_sdk__dialog_ui_refuse = 0x7f0901b9;
    }

    public static final class integer {
        private integer() {}

        public static final int netease_permissionkit_sdk__line_2 = 0x7f0d0014;
        public static final int netease_permissionkit_sdk__line_3 = 0x7f0d0015;
        public static final int netease_permissionkit_sdk__line_6 = 0x7f0d0016;
    }

    public static final class id {
        private id() {}

        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 0x7f060225;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 0x7f060224;
        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 0x7f060226;
        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 0x7f060227;
        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 0x7f06022c;
        public static final int netease_permissionkit_sdk__dialog_ui_rl = 0x7f06022b;
        public static final int dialog_ui_btn_2 = 0x7f060222;
        public static final int permission_02_selector = 0x7f060230;
        public static final int permission_btn_01_pressed = 0x7f060231;
        public static final int permission_btn_02_normal = 0x7f060232;
        public static final int permission_btn_02_pressed = 0x7f060233;
        public static final int netease_permissionkit_sdk__dialog_ui_cb = 0x7f060228;
        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 0x7f060229;
        public static final int netease_permissionkit_sdk__divide_line = 0x7f06022d;
        public static final int netease_permissionkit_sdk__dialog_ui_content = 0x7f06022a;
    }

    public static final class drawable {
        private drawable() {}

        public static final int netease_permissionkit_sdk__dialog_ui_left_btn = 0x7f050233;
        public static final int netease_permissionkit_sdk__dialog_ui_right_btn = 0x7f050234;
        public static final int netease_permissionkit_sdk__permission_btn_01_normal = 0x7f050246;
        public static final int netease_permissionkit_sdk__permission_btn_01_pressed = 0x7f050247;
        public static final int netease_permissionkit_sdk__permission_btn_02_normal = 0x7f050248;
        public static final int netease_permissionkit_sdk__permission_btn_02_pressed = 0x7f050249;
        public static final int netease_permissionkit_sdk__permission_line = 0x7f05024a;
        public static final int netease_permissionkit_sdk__permission_popup_bg = 0x7f05024b;
    }

    public static final class dimen {
        private dimen() {}

        public static final int netease_permissionkit_sdk__height_15 = 0x7f0401c1;
        public static final int netease_permissionkit_sdk__height_35 = 0x7f0401c2;
        public static final int netease_permissionkit_sdk__margin_15 = 0x7f0401c3;
        public static final int netease_permissionkit_sdk__margin_20 = 0x7f0401c4;
        public static final int netease_permissionkit_sdk__margin_minus_2 = 0x7f0401c5;
        public static final int netease_permissionkit_sdk__margin_minus_7 = 0x7f0401c6;
        public static final int netease_permissionkit_sdk__padding_5 = 0x7f0401c7;
        public static final int netease_permissionkit_sdk__text_12 = 0x7f0401c8;
        public static final int netease_permissionkit_sdk__text_15 = 0x7f0401c9;
        public static final int netease_permissionkit_sdk__width_1 = 0x7f0401ca;
        public static final int netease_permissionkit_sdk__width_280 = 0x7f0401cb;
    }

    public static final class color {
        private color() {}

        public static final int netease_permissionkit_sdk__pe_1 = 0x7f030105;
        public static final int netease_permissionkit_sdk__pe_2 = 0x7f030106;
        public static final int netease_permissionkit_sdk__pe_3 = 0x7f030107;
        public static final int netease_permissionkit_sdk__pe_5 = 0x7f030108;
    }

}
