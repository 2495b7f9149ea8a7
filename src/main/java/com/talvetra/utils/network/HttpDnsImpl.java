/*
 * Acts as an OkHttp Dns that merges system resolution with hosts suggested by the MDDNSEntrance
 * held in MDevice.config. Without that instance it returns the system result or throws. With it,
 * addresses of the suggested hosts come first and system addresses after, so OkHttp tries them in
 * that order. UnknownHostException is thrown only when both sources yield nothing, with a message
 * built from the collected errors.
 */
package com.talvetra.utils.network;

import android.text.TextUtils;

import com.talvetra.encrypt.MDString;
import com.talvetra.hdata.android.MDevice;
import com.talvetra.welrenix.MDDNSEntrance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class HttpDnsImpl implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> systemAddresses = new ArrayList<>();
        String systemErrorMessage = null;

        try {
            // A system failure is recorded, not thrown, so the other source can still answer.
            systemAddresses.addAll(Dns.SYSTEM.lookup(hostname));
        } catch (UnknownHostException e) {
            systemErrorMessage = e.getMessage();
        }

        if (MDevice.config != null && MDevice.config.getDnsInstance() != null) {
            List<String> usableHosts = new ArrayList<>();
            List<InetAddress> httpDnsAddresses = new ArrayList<>();
            MDDNSEntrance mdEntrance = MDevice.config.getDnsInstance();
            String httpErrorMessage = null;

            try {
                String[] successHosts = mdEntrance.getUsableHostList(hostname, true);
                // Only the first entry of the returned array is used, and only if it is non-empty.
                if (successHosts != null && successHosts.length > 0 && !TextUtils.isEmpty(successHosts[0])) {
                    usableHosts.add(successHosts[0]);
                }

                // The fallback host may equal the first one, in which case its addresses appear
                // twice in the result.
                String fallbackHost = mdEntrance.getUsableHost(hostname);
                if (!TextUtils.isEmpty(fallbackHost)) {
                    usableHosts.add(fallbackHost);
                }
            } catch (RuntimeException e) {
                httpErrorMessage = MDString.decode(new byte[]{}) + e.getMessage();
            }

            for (String host : usableHosts) {
                try {
                    // getAllByName also accepts IP literals; each failure overwrites
                    // httpErrorMessage, so only the last error, including one from the lookup
                    // above, is reported.
                    httpDnsAddresses.addAll(Arrays.asList(InetAddress.getAllByName(host)));
                } catch (UnknownHostException e) {
                    httpErrorMessage = e.getMessage();
                }
            }

            if (httpDnsAddresses.isEmpty() && systemAddresses.isEmpty()) {
                throw buildDnsException(hostname, systemErrorMessage, httpErrorMessage, usableHosts);
            }

            // For example, two addresses from suggested hosts plus one system address give a list
            // of three with the system address last.
            List<InetAddress> finalAddresses = new ArrayList<>(httpDnsAddresses.size() + systemAddresses.size());
            finalAddresses.addAll(httpDnsAddresses);
            finalAddresses.addAll(systemAddresses);
            return finalAddresses;
        }

        // Reached only when no MDDNSEntrance is configured; then the result equals the system
        // lookup.
        if (systemAddresses.isEmpty()) {
            throw buildDnsException(hostname, systemErrorMessage, null, null);
        }
        return systemAddresses;
    }

    /**
     * Starts with the host name and appends each error and the host list only when present; the
     * list is written in its toString form.
     */
    private static UnknownHostException buildDnsException(String hostname, String systemError, String httpError, List<String> usableHost) 
    {
        StringBuilder builder = new StringBuilder(128);
        builder.append(MDString.decode(new byte[]{})).append(hostname);
        if (!TextUtils.isEmpty(systemError)) {
            builder.append(MDString.decode(new byte[]{})).append(systemError);
        }
        if (!TextUtils.isEmpty(httpError)) {
            builder.append(MDString.decode(new byte[]{})).append(httpError);
        }
        if (usableHost != null && !usableHost.isEmpty()) {
            builder.append(MDString.decode(new byte[]{})).append(usableHost);
        }
        return new UnknownHostException(builder.toString());
    }
}
