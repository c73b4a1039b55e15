package com.netease.ntunisdk.external.protocol.data;

import com.netease.ntunisdk.external.protocol.Const;

/** Fills the issuer and the game name into a protocol text; a name not given leaves its tag. */
public class ProtocolTextHandler {
    public String handle(String text, String issuer, String gameName) {
        if (text == null) {
            return null;
        }
        if (issuer != null) {
            // String.replace changes every occurrence of the tag, not only the first.
            text = text.replace(Const.ISSUER_TAG, issuer);
        }
        if (gameName != null) {
            text = text.replace(Const.GAME_NAME_TAG, gameName);
        }
        return text;
    }
}
