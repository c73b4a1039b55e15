package com.netease.ntunisdk.external.protocol.data;

import android.text.TextUtils;

import java.util.ArrayList;

/** One protocol document: its id and version, its texts and how it is shown and accepted. */
public class ProtocolInfo {
    public int id;
    public String url;
    public int version;
    public String text;
    public String updateText;
    public String reviewText;
    public GlobalInfo globalInfo;
    public int textAlign;
    public boolean isMinorChange;
    public int prevMajorChangeId;
    /**
     * May be null; toString counts null as 0 sub-protocols.
     */
    public ArrayList<ProtocolInfo> subProtocol;
    /** 1 once the user confirmed it. */
    public int acceptStatus;

    /**
     * Only id and url are set here. The other fields keep their defaults (0, null, false) until
     * filled in.
     */
    public ProtocolInfo(int id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * True for a protocol fetched from the server, with its text, that the user has not confirmed
     * yet: it waits to be shown, so it is not fetched again.
     */
    public static boolean isNeedUpdate(ProtocolInfo info) {
        // Null info gives false instead of throwing. Any acceptStatus other than 1 counts as
        // unconfirmed.
        return info != null && info.url != null && !TextUtils.isEmpty(info.text) && info.acceptStatus != 1;
    }

    @Override
    public String toString() {
        return "ProtocolInfo{id=" + id + ", version=" + version + ", url=" + url + ", minor=" + isMinorChange
                + ", prevMajor=" + prevMajorChangeId + ", accept=" + acceptStatus
                + ", sub=" + (subProtocol == null ? 0 : subProtocol.size()) + "}";
    }
}
