package com.talvetra.obvavio.network;

/**
 * The same listener as the report client's: logs what the HTTP-DNS client resolved.
 */
public class HttpDnsEventListener extends com.talvetra.utils.network.HttpDnsEventListener {
}
