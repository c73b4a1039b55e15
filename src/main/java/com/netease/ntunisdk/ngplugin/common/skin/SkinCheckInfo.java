package com.netease.ntunisdk.ngplugin.common.skin;

import java.util.List;

/**
 * The caller's policy for a skin package: in strict mode its version name must equal the
 * supported version, otherwise its version code must reach the minimum; and one of its signing
 * certificates' SHA-256 digests must be in the whitelist.
 */
public class SkinCheckInfo {
    private final boolean strictCheckMode;
    private final String skinSupportVersion;
    private final int minVersion;
    /**
     * PluginCore produces each digest as 64 lower-case hex characters; entries need the same form
     * to match.
     */
    private final List<String> signatures;

    public SkinCheckInfo(boolean strictCheckMode, String skinSupportVersion, int minVersion, List<String> signatures) {
        this.strictCheckMode = strictCheckMode;
        this.skinSupportVersion = skinSupportVersion;
        this.minVersion = minVersion;
        // The list is kept as given, without a copy, so later changes by the caller show through
        // getSignatures.
        this.signatures = signatures;
    }

    public boolean isStrictCheckMode() {
        return strictCheckMode;
    }

    public String getSkinSupportVersion() {
        return skinSupportVersion;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public List<String> getSignatures() {
        return signatures;
    }
}
