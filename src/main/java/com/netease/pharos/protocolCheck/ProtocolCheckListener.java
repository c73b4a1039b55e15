package com.netease.pharos.protocolCheck;

import com.netease.pharos.config.CheckResult;

/** Hears the result of each link check. */
public interface ProtocolCheckListener {
    /**
     * Receives the filled CheckResult of a finished check.
     */
    void callBack(CheckResult result);
}
