/*
 * An OkHttp event listener that writes debug lines under the tag HttpDns. It logs the address list
 * a host name resolved to, and the socket address and exception of a failed connection attempt.
 */
package com.talvetra.utils.network;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Logs what the HTTP-DNS client resolved and which address a connection failed on.
 */
public class HttpDnsEventListener extends EventListener {

    private static final String TAG = "HttpDns";

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        Log.d(TAG, domainName + " -> " + inetAddressList);
    }

    /**
     * OkHttp can call this once for each failed address before it tries the next one.
     */
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        Log.d(TAG, "connect failed " + inetSocketAddress + ": " + ioe);
    }
}
