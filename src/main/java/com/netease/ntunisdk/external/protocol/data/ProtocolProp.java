package com.netease.ntunisdk.external.protocol.data;

/** What the game tells the provider: where the protocol is, and the names filled into its text. */
public class ProtocolProp {
    /**
     * All fields start null. A null issuer or game name leaves its tag in the text (see
     * ProtocolTextHandler).
     */
    private String url;
    private String gameId;
    private String issuer;
    private String gameName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }
}
