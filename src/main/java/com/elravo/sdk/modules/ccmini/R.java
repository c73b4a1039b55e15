package com.elravo.sdk.modules.ccmini;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int ngmodules_ccmini_need_recordaudio_permission = 0x7f09000b;
        public static final int ngmodules_ccmini_permission_cancel = 0x7f09000c;
        public static final int ngmodules_ccmini_permission_sure = 0x7f09000d;

        private string() {
        }
    }
}
