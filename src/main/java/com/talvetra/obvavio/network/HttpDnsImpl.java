/*
 * Resolves host names for OkHttp. When the device config supplies a DNS instance, the name it maps
 * the host to, or the host itself if that is empty, is resolved with InetAddress.getAllByName.
 * Otherwise resolution falls through to OkHttp's system resolver.
 */
package com.talvetra.obvavio.network;

import android.text.TextUtils;

import com.talvetra.obvavio.MMDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class HttpDnsImpl implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> inetAddress = new ArrayList<>();
        if (MMDevice.config != null && MMDevice.config.getDnsInstance() != null) {
            String usableHost = MMDevice.config.getDnsInstance().getUsableHost(hostname);
            List<String> hosts = new ArrayList<>();
            if(!TextUtils.isEmpty(usableHost)){
                hosts.add(usableHost);
            }else{
                hosts.add(hostname);
            }
            // The list always holds exactly one name, and an UnknownHostException from resolving
            // it passes to OkHttp unchanged.
            for (String hostName : hosts) {
                inetAddress.addAll(Arrays.asList(InetAddress.getAllByName(hostName)));
            }
            return inetAddress;
        } else {
            return Dns.SYSTEM.lookup(hostname);
        }
    }
}
