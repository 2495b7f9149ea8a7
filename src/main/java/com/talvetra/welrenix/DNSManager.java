/*
 * Resolves white-listed host names through an HTTP DNS service and caches each answer until its
 * time-to-live runs out. init creates one instance per app id and makes it the default that
 * WebDNSHandler uses. It then white-lists the configured pre-hosts, which starts their look-ups on
 * the instance's single background thread. A reader gets a fresh cached answer, else a new look-up
 * (now or in the background), else an expired answer, else the app's local fallback records.
 */
package com.talvetra.welrenix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP DNS for the hosts on its white list: asks the DNS service for a host's addresses and keeps
 * them for the time-to-live the service gives. Hosts off the list get no answer (the caller uses the
 * system DNS). The service's address is the system property {@value #SERVER_PROPERTY}.
 */
public class DNSManager implements MDDNSEntrance {

    public static final String SERVER_PROPERTY = "welrenix.dns.server";
    private static final String DEFAULT_SERVER = "https://httpdns.example";
    private static final String TAG = "DNSManager";
    /**
     * Seconds to keep an answer whose reply has no ttl field.
     */
    private static final long DEFAULT_TTL_S = 60;
    private static final String[] NONE = new String[0];

    /**
     * One manager per app id; a second init with the same id replaces the entry.
     */
    private static final Map<String, DNSManager> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Set by every init, so it holds the manager of the most recent init, whatever its app id.
     */
    private static volatile DNSManager sDefault;

    private final IMDDNSConfig config;
    private final Set<String> whiteHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Service answers keyed by the lower-cased host. An entry is only replaced by a later
     * successful look-up, so an expired one remains as a fallback.
     */
    private final Map<String, Record> records = new ConcurrentHashMap<>();
    /**
     * The app's fallback addresses, read once in the constructor and never refreshed.
     */
    private final Map<String, String[]> localRecords = new ConcurrentHashMap<>();
    /**
     * One daemon thread, so background look-ups run one after another and don't keep the process
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "welrenix-dns");
        t.setDaemon(true);
        return t;
    });

    private static final class Record {
        final String[] ips;
        final long expiresAt;

        Record(String[] ips, long ttlSeconds) {
            this.ips = ips;
            // For example, a ttl of 60 gives an expiry 60000 ms after the reply was read.
            this.expiresAt = System.currentTimeMillis() + ttlSeconds * 1000;
        }
    }

    private DNSManager(IMDDNSConfig config) {
        this.config = config;
        readLocalRecords(config.getDefaultLocalDNSConfigs());
    }

    public static void init(Context context, IMDDNSConfig config, String appId) {
        DNSManager manager = new DNSManager(config);
        INSTANCES.put(appId, manager);
        sDefault = manager;
        String preHosts = config.getPreHosts();
        if (!TextUtils.isEmpty(preHosts)) {
            Set<String> hosts = Collections.newSetFromMap(new ConcurrentHashMap<>());
            // Entries are trimmed here; empty ones, as from "a,,b", are skipped by
            // addWhiteHostList.
            for (String host : preHosts.split(",")) {
                hosts.add(host.trim());
            }
            manager.addWhiteHostList(hosts);
        }
    }

    /** @throws IllegalStateException when init was not called for this app id */
    public static DNSManager getInstance(String appId) {
        // A null app id fails the same way as an unknown one.
        DNSManager manager = appId == null ? null : INSTANCES.get(appId);
        if (manager == null) {
            throw new IllegalStateException("DNSManager not initialized for " + appId);
        }
        return manager;
    }

    /** The last initialized instance, or null. */
    static DNSManager getDefault() {
        return sDefault;
    }

    /** Adds hosts to the white list and looks them up in the background. */
    public void addWhiteHostList(Set<String> hosts) {
        if (hosts == null) {
            return;
        }
        for (String host : hosts) {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(host.trim())) {
                continue;
            }
            final String h = host.trim().toLowerCase(Locale.ROOT);
            // Only a host not yet listed starts a look-up, so adding the same host again does
            // nothing.
            if (whiteHosts.add(h)) {
                executor.execute(() -> lookup(h));
            }
        }
    }

    boolean isWhiteHost(String host) {
        // Case-insensitive like the list, but not trimmed: " a.com" does not match.
        return host != null && whiteHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getUsableHost(String host) {
        // Takes the blocking path, so the first call for a host may wait on the network (up to 5 s
        // to connect plus 5 s to read).
        String[] ips = getUsableHostList(host, true);
        return ips.length > 0 ? ips[0] : "";
    }

    @Override
    public String[] getUsableHostList(String host, boolean sync) {
        // Hosts off the list get nothing, even when local records exist for them.
        if (!isWhiteHost(host)) {
            return NONE;
        }
        final String h = host.toLowerCase(Locale.ROOT);
        Record record = records.get(h);
        if (record != null && record.expiresAt > System.currentTimeMillis()) {
            // Returns a copy, so callers can't change the cached array.
            return record.ips.clone();
        }
        String[] ips;
        if (sync) {
            ips = lookup(h);
        } else {
            // The background answer is cached for later calls; this call carries on with what is
            // already known.
            executor.execute(() -> lookup(h));
            ips = NONE;
        }
        // A failed or pending look-up falls back to the expired answer, however old it is.
        if (ips.length == 0 && record != null) {
            ips = record.ips;
        }
        if (ips.length == 0) {
            String[] local = localRecords.get(h);
            ips = local != null ? local : NONE;
        }
        return ips.clone();
    }

    /** Asks the DNS service; keeps and returns its addresses, none when it can't be asked. */
    private String[] lookup(String host) {
        // Offline, nothing is cached, so an older record stays as it was.
        if (!config.isNetworkAvailable()) {
            return NONE;
        }
        HttpURLConnection conn = null;
        try {
            // Read on each look-up, so a change to the property applies to the next one.
            String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
            String url = server + "/dns/resolve?host=" + enc(host) + "&appid=" + enc(config.getAppId())
                    + "&uid=" + enc(config.getUid()) + "&ver=" + enc(config.getVersion()) + "&net="
                    + enc(config.getNetworkType()) + "&lat=" + enc(config.getLat()) + "&lng=" + enc(config.getLng());
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", config.getUserAgent());
            // Any status outside 200–299 counts as no answer; for example, 304 gives 304 / 100 =
            // 3.
            if (conn.getResponseCode() / 100 != 2) {
                return NONE;
            }
            JSONObject answer = new JSONObject(read(conn.getInputStream()));
            JSONArray list = answer.optJSONArray("ips");
            // An empty list is not cached, so it can't wipe out a previous answer.
            if (list == null || list.length() == 0) {
                return NONE;
            }
            String[] ips = new String[list.length()];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = list.getString(i);
            }
            // Keyed by the host as passed, which both callers have already lower-cased.
            records.put(host, new Record(ips, answer.optLong("ttl", DEFAULT_TTL_S)));
            return ips;
        } catch (Exception e) {
            Log.w(TAG, "lookup " + host + " failed: " + e);
            return NONE;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void readLocalRecords(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject all = new JSONObject(json);
            // Each host is stored as soon as it is read, so if a later entry is malformed, the
            // earlier ones are kept and the rest are dropped.
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String host = it.next();
                JSONArray list = all.getJSONArray(host);
                String[] ips = new String[list.length()];
                for (int i = 0; i < ips.length; i++) {
                    ips[i] = list.getString(i);
                }
                localRecords.put(host.toLowerCase(Locale.ROOT), ips);
            }
        } catch (Exception e) {
            Log.w(TAG, "bad local DNS configs: " + e);
        }
    }

    /**
     * A null value is sent as an empty parameter.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops at the end of the stream; try-with-resources closes the stream on every exit.
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
