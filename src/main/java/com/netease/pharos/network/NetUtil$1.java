package com.netease.pharos.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Class and field names are bound by the native library
class NetUtil$1 implements HostnameVerifier {
	/**
	 * Holds the connection this verifier was created for.
	 */
	final HttpsURLConnection val$tconn;

	NetUtil$1(HttpsURLConnection connection) {
		this.val$tconn = connection;
	}

	/**
	 * The host check is done entirely in native code.
	 */
	@Override
	public native boolean verify(String host, SSLSession session);
}
