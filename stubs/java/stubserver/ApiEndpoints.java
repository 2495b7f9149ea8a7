/*
 * Stand-in for the maker's API, upload and CDN servers (network library), on the local server:
 *  /game/...   API: keeps each request, answers {ec, em, data} from it; takes the RSA-mode AES key a client
 *              uploads (form field aesKey) and then decrypts "mdata" and encrypts "data" with it
 *              (logOff drops the key and answers plain);
 *              /game/user/profile keeps a profile per SESSIONID cookie (ec 1016 without one).
 *  /ecdh/...   ECDH-mode API: handshake (header initEncrypt 1/2) makes a shared key from the client's
 *              EC public key, then "mdata" bodies are decrypted and whole replies encrypted with it;
 *              initEncrypt 3 is plain.
 *  /upload/... multipart upload: keeps every part and serves uploaded files under /files/.
 *  /files/...  files with Range (206) and, with ?chunked=1, without a length; sent in 16 KB pieces 2 ms
 *              apart, as over a network.
 * Ciphers: AES-GCM, Base64(iv | ciphertext); ECDH on P-256 with the key SHA-256(shared secret). The
 * helpers are public so a client's CryptoHandler can speak the same format.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ApiEndpoints {

    /** One request as it arrived: raw holds query and body fields, params the same after decryption. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> raw;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(HttpExchange exchange, Map<String, String> raw, Map<String, String> params) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.raw = raw;
            this.params = params;
            this.headers = headers(exchange);
        }
    }

    /** One uploaded file part with the plain fields of its form. */
    public static final class Upload {
        public final Map<String, String> fields;
        public final String part;
        public final String filename;
        public final byte[] data;

        Upload(Map<String, String> fields, String part, String filename, byte[] data) {
            this.fields = fields;
            this.part = part;
            this.filename = filename;
            this.data = data;
        }
    }

    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static final List<Upload> UPLOADS = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> RSA_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> ECDH_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> PROFILES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static List<Request> requests() {
        return REQUESTS;
    }

    public static List<Upload> uploads() {
        return UPLOADS;
    }

    /** A file the CDN holds, served at /files/name. */
    public static void putFile(String name, byte[] data) {
        FILES.put(name, data);
    }

    public static void register(LocalServer server) {
        server.route("/game/", ApiEndpoints::game);
        server.route("/ecdh/", ApiEndpoints::ecdh);
        server.route("/upload/", ApiEndpoints::upload);
        server.route("/files/", ApiEndpoints::files);
    }

    private static void game(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> bodyFields = fields(exchange, body);
        Map<String, String> raw = LocalServer.form(exchange.getRequestURI().getRawQuery());
        raw.putAll(bodyFields);
        String session = cookie(exchange);
        if (raw.containsKey("aesKey")) RSA_KEYS.put(session, Base64.getDecoder().decode(raw.get("aesKey")));
        Map<String, String> params = new LinkedHashMap<>(raw);
        String mdata = params.remove("mdata");
        byte[] key = null;
        if (mdata != null) {
            key = RSA_KEYS.get(session);
            if (key == null) {
                LocalServer.reply(exchange, 200, "{\"ec\":40001,\"em\":\"no key uploaded\"}");
                return;
            }
            params.putAll(toMap(new JSONObject(decrypt(key, URLDecoder.decode(mdata, "UTF-8")))));
        }
        REQUESTS.add(new Request(exchange, raw, params));
        String path = exchange.getRequestURI().getPath();
        JSONObject data;
        if (path.endsWith("/user/profile")) {
            if (session.isEmpty()) {
                LocalServer.reply(exchange, 200, "{\"ec\":1016,\"em\":\"login required\"}");
                return;
            }
            if (exchange.getRequestMethod().equals("POST")) PROFILES.put(session, new JSONObject(bodyFields));
            data = PROFILES.getOrDefault(session, new JSONObject());
        } else if (path.contains("/user/loginV2/logOff")) {
            RSA_KEYS.remove(session);
            key = null; // the client does not decrypt a logOff reply
            data = new JSONObject().put("session", session);
        } else {
            data = new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
                    .put("params", new JSONObject(params)).put("headers", new JSONObject(headers(exchange)));
        }
        JSONObject reply = new JSONObject().put("ec", 0).put("em", "");
        reply.put("data", key != null ? encrypt(key, data.toString()) : data);
        LocalServer.reply(exchange, 200, reply.toString());
    }

    private static void ecdh(HttpExchange exchange, byte[] body) throws Exception {
        String mode = exchange.getRequestHeaders().getFirst("initEncrypt");
        Map<String, String> fields = fields(exchange, body);
        if ("3".equals(mode)) {
            Map<String, String> raw = LocalServer.form(exchange.getRequestURI().getRawQuery());
            raw.putAll(fields);
            REQUESTS.add(new Request(exchange, raw, raw));
            LocalServer.reply(exchange, 200, echo(new JSONObject(raw)).toString());
            return;
        }
        String mdata = URLDecoder.decode(fields.getOrDefault("mdata", ""), "UTF-8");
        if ("1".equals(mode) || "2".equals(mode)) {
            int cut = mdata.lastIndexOf('&');
            JSONObject sent = new JSONObject(new String(Base64.getDecoder().decode(mdata.substring(0, cut)),
                    StandardCharsets.UTF_8));
            KeyPair pair = ecKeyPair();
            byte[] key = sharedKey(pair.getPrivate(), mdata.substring(cut + 1));
            String keyId = UUID.randomUUID().toString();
            ECDH_KEYS.put(keyId, key);
            REQUESTS.add(new Request(exchange, fields, toMap(sent)));
            LocalServer.reply(exchange, 200, publicKey(pair) + "&" + keyId + "&" + encrypt(key, echo(sent).toString()));
            return;
        }
        int colon = mdata.indexOf(':');
        byte[] key = colon < 0 ? null : ECDH_KEYS.get(mdata.substring(0, colon));
        if (key == null) {
            LocalServer.reply(exchange, 401, "unknown key");
            return;
        }
        JSONObject sent = new JSONObject(decrypt(key, mdata.substring(colon + 1)));
        REQUESTS.add(new Request(exchange, fields, toMap(sent)));
        LocalServer.reply(exchange, 200, encrypt(key, echo(sent).toString()));
    }

    private static JSONObject echo(JSONObject params) throws Exception {
        return new JSONObject().put("ec", 0).put("em", "").put("data", new JSONObject().put("params", params));
    }

    private static void upload(HttpExchange exchange, byte[] body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            LocalServer.reply(exchange, 400, "{\"ec\":400,\"em\":\"multipart body expected\"}");
            return;
        }
        // bytes as ISO-8859-1 characters, one to one, so file parts survive the split
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("--" + type.substring(at + 9).replace("\"", ""));
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String[]> files = new LinkedHashMap<>();
        for (String part : parts) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename != null) {
                files.put(name, new String[]{filename, content});
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        JSONObject data = new JSONObject(fields);
        for (Map.Entry<String, String[]> file : files.entrySet()) {
            byte[] bytes = file.getValue()[1].getBytes(StandardCharsets.ISO_8859_1);
            UPLOADS.add(new Upload(fields, file.getKey(), file.getValue()[0], bytes));
            FILES.put(file.getValue()[0], bytes);
            data.put("name", file.getValue()[0]).put("size", bytes.length).put("url", "/files/" + file.getValue()[0]);
        }
        LocalServer.reply(exchange, 200, new JSONObject().put("ec", 0).put("em", "").put("data", data).toString());
    }

    private static void files(HttpExchange exchange, byte[] body) throws Exception {
        REQUESTS.add(new Request(exchange, LocalServer.form(exchange.getRequestURI().getRawQuery()), Collections.emptyMap()));
        byte[] data = FILES.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            LocalServer.reply(exchange, 404, "not found");
            return;
        }
        boolean chunked = "1".equals(LocalServer.form(exchange.getRequestURI().getRawQuery()).get("chunked"));
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !chunked) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                LocalServer.reply(exchange, 416, "");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, chunked ? 0 : data.length - from);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            for (int i = from; i < data.length; i += 16384) {
                out.write(data, i, Math.min(16384, data.length - i));
                out.flush();
                Thread.sleep(2);
            }
        }
    }

    // ---- crypto shared with clients ----

    public static String encrypt(byte[] key, String plain) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(byte[] key, String sealed) throws Exception {
        byte[] in = Base64.getDecoder().decode(sealed.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    public static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    public static String publicKey(KeyPair pair) {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /** SHA-256 of the ECDH secret of one's own private key and the peer's Base64 X.509 public key. */
    public static byte[] sharedKey(PrivateKey own, String peerPublicKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(peerPublicKey))), true);
        return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
    }

    // ---- request parsing ----

    /** Body fields of a form or JSON-object body; nothing for other bodies. */
    private static Map<String, String> fields(HttpExchange exchange, byte[] body) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) return LocalServer.form(text);
        if (type.startsWith("application/json") && text.trim().startsWith("{")) return toMap(new JSONObject(text));
        return new LinkedHashMap<>();
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            map.put(k, String.valueOf(json.opt(k)));
        }
        return map;
    }

    private static Map<String, String> headers(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            map.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
        }
        return map;
    }

    /** The SESSIONID cookie, "" without one. */
    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("SESSIONID")) return kv[1];
        }
        return "";
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf("; " + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 4;
        return head.substring(start, head.indexOf('"', start));
    }
}
