package com.talvetra.welrenix;

/**
 * HTTP-DNS lookups: the addresses the DNS service gives for a host.
 */
public interface MDDNSEntrance {

    /** The first usable address of the host, "" when there is none. */
    String getUsableHost(String host);

    /**
     * The usable addresses of the host. With sync, a host not yet looked up is looked up now;
     * without, only what is known is answered and a look-up starts in the background.
     */
    String[] getUsableHostList(String host, boolean sync);
}
