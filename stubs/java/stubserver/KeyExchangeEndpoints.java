/*
 * Stand-in for the maker's key-exchange and encrypted API server, which momoenc talks to. It has its own
 * P-256 key pair: the exchange ("ck" = the client public key under the app's default AES key) derives the
 * same shared secret as the client and stores the session key under the client's X-KV (an API call with an
 * unknown X-KV whose form carries "ck", a login after 40042, takes its session the same way); the API endpoint
 * checks X-SIGN, decrypts "mzip" with that key and answers the form it got, encrypted, gzip or (when the
 * request accepts br) brotli; a plain request with X-PTOKEN gets a plain answer carrying that token.
 * The run points momoenc here with the system properties momoenc.exchangeUrl = baseUrl() + EXCHANGE_PATH
 * and momoenc.serverPublicKey = publicKey().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.talvetra.momo.util.jni.Coded;
import com.talvetra.momoenc.config.DefaultEnConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.KeyAgreement;

public final class KeyExchangeEndpoints {

    public static final String EXCHANGE_PATH = "/v1/download/kosi/index";
    /** Any path under this is an encrypted API call. */
    public static final String API_PATH = "/v1/enc/";
    private static final int KEY_VERSION = 2;

    private static final KeyPair KEYS;
    /** Session key (the client's AES key string) by X-KV. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** Fallback ptokens by host, sent signed with every exchange answer. */
    private static final Map<String, String> DEGRADE = new ConcurrentHashMap<>();

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private KeyExchangeEndpoints() {}

    public static void register(LocalServer server) {
        server.route(EXCHANGE_PATH, KeyExchangeEndpoints::exchange);
        server.route(API_PATH, KeyExchangeEndpoints::api);
    }

    /** Base64 of the X.509 encoding of this server's public key. */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    /** Makes the server hand out a signed fallback ptoken for host (an empty token removes it). */
    public static void setDegrade(String host, String token) {
        if (token == null || token.isEmpty()) DEGRADE.remove(host);
        else DEGRADE.put(host, token);
    }

    private static void exchange(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = LocalServer.form(new String(body, StandardCharsets.UTF_8));
        String ck = form.get("ck");
        String kv = form.get("X-KV");
        if (ck == null || kv == null) {
            LocalServer.reply(exchange, 400, "ck and X-KV required");
            return;
        }
        SESSIONS.put(kv, session(ck));

        JSONObject data = new JSONObject();
        if (!DEGRADE.isEmpty()) {
            String plain = new JSONObject(new HashMap<>(DEGRADE)).toString();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(KEYS.getPrivate());
            signature.update(plain.getBytes(StandardCharsets.UTF_8));
            data.put("degrade", new JSONObject().put("plain_config", plain)
                    .put("config_key", Base64.getEncoder().encodeToString(signature.sign()))
                    .put("config_kv", KEY_VERSION));
        }
        LocalServer.reply(exchange, 200, new JSONObject().put("ec", 0).put("data", data).toString());
    }

    private static void api(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = LocalServer.form(new String(body, StandardCharsets.UTF_8));
        String mzip = form.get("mzip");
        String token = exchange.getRequestHeaders().getFirst("X-PTOKEN");
        if (mzip == null) {
            if (token != null) exchange.getResponseHeaders().add("X-PTOKEN", token);
            exchange.getResponseHeaders().add("X-MZIPC", "-1");
            LocalServer.reply(exchange, 200, answer(exchange, form));
            return;
        }
        String kv = String.valueOf(exchange.getRequestHeaders().getFirst("X-KV"));
        String key = SESSIONS.get(kv);
        if (key == null && form.containsKey("ck")) SESSIONS.put(kv, key = session(form.get("ck")));
        if (key == null) {
            exchange.getResponseHeaders().add("X-MZIPC", "40042");
            LocalServer.reply(exchange, 200, "{\"ec\":40042}");
            return;
        }
        byte[] cipher = Base64.getDecoder().decode(mzip);
        String ua = "false".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("useang"))
                ? "" : String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
        byte[] signed = new byte[ua.getBytes(StandardCharsets.UTF_8).length + cipher.length];
        System.arraycopy(ua.getBytes(StandardCharsets.UTF_8), 0, signed, 0, signed.length - cipher.length);
        System.arraycopy(cipher, 0, signed, signed.length - cipher.length, cipher.length);
        Map<String, String> fields = new HashMap<>();
        try {
            if (!Coded.getInstance().sign(signed, key.getBytes()).equals(exchange.getRequestHeaders().getFirst("X-SIGN"))) {
                throw new SecurityException("X-SIGN");
            }
            JSONObject json = new JSONObject(new String(decode(cipher, key.getBytes()), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                fields.put(name, json.getString(name));
            }
        } catch (Exception e) {
            exchange.getResponseHeaders().add("X-MZIPC", "40043");
            LocalServer.reply(exchange, 200, "{\"ec\":40043}");
            return;
        }
        byte[] plain = answer(exchange, fields).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        byte[] packed;
        if (accept != null && accept.contains("br")) {
            exchange.getResponseHeaders().add("x-ct", "br");
            packed = brotli(plain);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(plain);
            }
            packed = out.toByteArray();
        }
        byte[] out = new byte[Coded.getInstance().computeOutputLength(packed.length, 1)];
        int n = Coded.getInstance().aesEncode(packed, packed.length, key.getBytes(), key.getBytes().length, out);
        exchange.getResponseHeaders().add("X-MZIPC", "0");
        LocalServer.reply(exchange, 200, Arrays.copyOf(out, n));
    }

    /**
     * The session key of a "ck": the client public key under the app's default AES key (the setting
     * DefaultEnConfig ships), agreed with this server's key; the first 24 bytes of SHA-256 of the
     * secret, Base64, followed by the first half of that text.
     */
    private static String session(String ck) throws Exception {
        byte[] clientPub = decode(Base64.getDecoder().decode(ck), new DefaultEnConfig().getDefaultAesKey().getBytes());
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(KEYS.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(clientPub)), true);
        byte[] secret = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 24);
        String b64 = Base64.getEncoder().encodeToString(secret);
        return b64 + b64.substring(0, b64.length() / 2);
    }

    /** The answer to an API call: the fields it got, under the path it asked. */
    private static String answer(HttpExchange exchange, Map<String, String> fields) throws Exception {
        return new JSONObject().put("ec", 0).put("path", exchange.getRequestURI().getPath())
                .put("data", new JSONObject(fields)).toString();
    }

    private static byte[] decode(byte[] in, byte[] key) {
        byte[] out = new byte[Coded.getInstance().computeOutputLength(in.length, 2)];
        int n = Coded.getInstance().aesDecode(in, in.length, key, key.length, out);
        return Arrays.copyOf(out, n);
    }

    /** A brotli stream of uncompressed meta-blocks (RFC 7932 §9.2): valid brotli that needs no encoder. */
    static byte[] brotli(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long bits = 0;
        int n = 1; // WBITS = 16 is the single bit 0
        for (int off = 0; off < data.length; off += 65536) {
            int len = Math.min(65536, data.length - off);
            bits |= (long) (len - 1) << (n + 3); // ISLAST 0, MNIBBLES 0 (four nibbles), MLEN - 1
            bits |= 1L << (n + 19); // ISUNCOMPRESSED
            for (n += 20; n > 0; n -= 8, bits >>>= 8) out.write((int) bits & 0xFF);
            n = 0;
            bits = 0;
            out.write(data, off, len);
        }
        out.write((int) (3L << n)); // ISLAST, ISLASTEMPTY
        return out.toByteArray();
    }
}
