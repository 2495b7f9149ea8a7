package com.talvetra.welrenix;

/**
 * What the app tells the HTTP-DNS service about itself and the device.
 */
public abstract class IMDDNSConfig {

    public abstract String getUid();

    public abstract String getAppId();

    public abstract String getVersion();

    public abstract String getLat();

    public abstract String getLng();

    public abstract String getNetworkType();

    public abstract boolean isNetworkAvailable();

    /** Fallback records as JSON, {"host": ["ip", ...]}, used when the service gives none; "" for none. */
    public abstract String getDefaultLocalDNSConfigs();

    public abstract String getUserAgent();

    /** Hosts, comma-separated, to white-list and look up at init; "" for none. */
    public abstract String getPreHosts();
}
