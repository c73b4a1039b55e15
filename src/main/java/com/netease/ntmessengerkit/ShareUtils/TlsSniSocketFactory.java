/*
 * Replaces the plain socket of an HTTPS connection with a TLS socket whose SNI and hostname check
 * use the connection's Host request property. Only the layered createSocket does this; the other
 * overloads pass straight to the default factory, which is read once when the object is built.
 */
package com.netease.ntmessengerkit.ShareUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens TLS with the server name (SNI) of the connection's Host request property, so that a
 * connection made to an IP address still presents, and is checked against, the real domain.
 * Certificate checks stay those of the default factory.
 */
public class TlsSniSocketFactory extends SSLSocketFactory {
    private final HttpsURLConnection conn;
    private final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TlsSniSocketFactory(HttpsURLConnection conn) {
        this.conn = conn;
    }

    @Override
    public Socket createSocket(Socket plain, String host, int port, boolean autoClose) throws IOException {
        // A missing Host property falls back to the host the connection was opened with.
        String peerHost = conn.getRequestProperty("Host");
        if (peerHost == null) {
            peerHost = host;
        }
        // The new TLS socket goes to the plain socket's remote address on the given port, so the
        // plain socket only supplies that address and is closed when autoClose asks.
        InetAddress address = plain.getInetAddress();
        if (autoClose) {
            plain.close();
        }
        SSLSocket ssl = (SSLSocket) base.createSocket(address, port);
        // SNI carries names only, not IP literals
        if (!peerHost.matches("[0-9.]+") && !peerHost.contains(":")) {
            SSLParameters params = ssl.getSSLParameters();
            params.setServerNames(Collections.singletonList(new SNIHostName(peerHost)));
            ssl.setSSLParameters(params);
        }
        // Handshaking here lets the session be checked before the socket is returned.
        ssl.startHandshake();
        // The certificate must match peerHost, not the IP address dialled; on a mismatch the
        // socket is closed and the connection fails.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(peerHost, ssl.getSession())) {
            ssl.close();
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + peerHost);
        }
        return ssl;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return base.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return base.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return base.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return base.createSocket(address, port, localAddress, localPort);
    }
}
