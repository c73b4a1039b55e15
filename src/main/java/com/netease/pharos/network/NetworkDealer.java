package com.netease.pharos.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** The caller's handler of a response of NetUtil.doHttpReq: what it returns is the request's result. */
public interface NetworkDealer {
    /**
     * The body stream belongs to this one response; an IOException from reading it leaves this
     * method.
     */
    Object dealResponse(int status, Map<String, List<String>> headers, InputStream body) throws IOException;
}
