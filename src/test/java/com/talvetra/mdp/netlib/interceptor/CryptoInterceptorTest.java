/*
 * Covers request and reply encryption, configured through HttpConfig's builder with a
 * CryptoHandler and an ECDH flag, against the local stub server that plays the server side and
 * records each raw request. In RSA mode, a request marked UPLOAD_ENCRYPTION uploads the handler's
 * AES key and stores it under "encryptionKey". From then on, form and query parameters travel only
 * as "mdata" and reply data is decrypted, until log-off clears the key. In ECDH mode, the tests
 * send "initEncrypt" 1 for the handshake, omit it for encrypted calls and send 3 for plain ones.
 * The handshake reply yields a shared key through saveShareSecretKey, which later calls need.
 */
package com.talvetra.mdp.netlib.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talvetra.biz.util.kv.KVDelegate;
import com.talvetra.mdp.netlib.CryptoHandler;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.mdp.netlib.exception.DecryptException;
import com.talvetra.mdp.netlib.http.HttpConfig;
import com.talvetra.mmutil.app.AppContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import stubserver.ApiEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CryptoInterceptorTest {

    /**
     * Endpoints for the key upload, form and query echo, a static file, log-off, and JSON echo
     * under a chosen path prefix with the initEncrypt header.
     */
    interface Api {
        @FormUrlEncoded
        @Headers(RsaEncryptInterceptor.UPLOAD_ENCRYPTION)
        @POST("game/user/key")
        Call<String> uploadKey(@Field("who") String who);

        @FormUrlEncoded
        @POST("game/echo")
        Call<String> post(@Field("msg") String msg);

        @GET("game/echo")
        Call<String> get(@Query("q") String q);

        @GET("files/{name}")
        Call<String> file(@retrofit2.http.Path("name") String name);

        @FormUrlEncoded
        @POST("game/user/loginV2/logOff")
        Call<String> logOff(@Field("who") String who);

        @POST("{area}/echo")
        Call<String> json(@retrofit2.http.Path("area") String area, @Header("initEncrypt") String mode, @Body RequestBody body);
    }

    /** The caller's RSA-mode handler: AES with a key it uploads once. */
    static final class AesHandler implements CryptoHandler {
        /**
         * 16 random bytes make an AES-128 key, fixed for the handler's lifetime.
         */
        final byte[] key = new byte[16];

        AesHandler() {
            new SecureRandom().nextBytes(key);
        }

        @Override
        public String enCrypto(String value) {
            try {
                return ApiEndpoints.encrypt(key, value);
            } catch (Exception e) {
                // Encrypt failures surface as exceptions, while decrypt failures below return ""
                // to the interceptor.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String deCrypto(String value) {
            try {
                return ApiEndpoints.decrypt(key, value);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public String getAesKey() {
            // The Base64 key is both what the upload sends as "aesKey" and what the test expects
            // to find stored.
            return Base64.getEncoder().encodeToString(key);
        }
    }

    /** The caller's ECDH-mode handler: an EC key pair, the shared key from the handshake, AES after it. */
    static final class EcdhHandler implements CryptoHandler {
        /**
         * key and keyId stay null until saveShareSecretKey succeeds, so enCrypto and deCrypto need
         * the handshake to have run first.
         */
        final KeyPair pair;
        byte[] key;
        String keyId;

        EcdhHandler() throws Exception {
            pair = ApiEndpoints.ecKeyPair();
        }

        @Override
        public String enCrypto(String value) {
            try {
                // Prefixes the ciphertext with the key id and ":", for example "k7:<ciphertext>",
                // so the server can find the shared key.
                return keyId + ":" + ApiEndpoints.encrypt(key, value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String deCrypto(String value) {
            try {
                return ApiEndpoints.decrypt(key, value);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public String getAesKey() {
            return ApiEndpoints.publicKey(pair);
        }

        @Override
        public String getInitCryptoData(String json) {
            // Handshake data is only the Base64 of the JSON, since no shared key exists yet.
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getInitDecryptData(String value) {
            try {
                // Splits at most into three on "&": the server's public key, a part passed through
                // as is, and ciphertext decrypted with the key derived from the first part. For
                // "P&id&C" it returns "P&id&" plus the plaintext of C, or "" on any failure.
                String[] parts = value.split("&", 3);
                byte[] k = ApiEndpoints.sharedKey(pair.getPrivate(), parts[0]);
                return parts[0] + "&" + parts[1] + "&" + ApiEndpoints.decrypt(k, parts[2]);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public boolean saveShareSecretKey(String serverPublicKey, String id) {
            try {
                // Derives and keeps the shared key and its id; returning false tells the caller
                // the handshake failed.
                key = ApiEndpoints.sharedKey(pair.getPrivate(), serverPublicKey);
                keyId = id;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private Api api;
    /**
     * The same map is handed to the config and changed later in a test, which expects the next
     * request to carry the new entry.
     */
    private final HashMap<String, String> commonParams = new HashMap<>();

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        commonParams.put("os", "android");
    }

    private void init(CryptoHandler handler, boolean ecdh) {
        HashMap<String, String> header = new HashMap<>();
        header.put("X-App", "demo");
        // the crypto choice goes through HttpConfig.Builder, as a library caller sets it
        RetrofitFactory.init(new HttpConfig().setBaseUrl(LocalServer.start().baseUrl() + "/").setHeader(header)
                .setCommonParams(commonParams).newBuilder().setCryptoHandler(handler).setEcdhEncryption(ecdh).build());
        api = RetrofitFactory.getApi(Api.class);
    }

    private static JSONObject params(String reply) throws Exception {
        // The stub echo wraps the parameters it received under data.params.
        return new JSONObject(reply).getJSONObject("data").getJSONObject("params");
    }

    private static ApiEndpoints.Request lastRequest() {
        // The stub records every request, so the last entry is the call just made.
        List<ApiEndpoints.Request> all = ApiEndpoints.requests();
        return all.get(all.size() - 1);
    }

    /** Key upload, then POST and GET sent as "mdata" and the reply's data decrypted; logout (answered plain) wipes the key. */
    @Test
    public void rsaModeUploadsKeyThenEncryptsUntilLogout() throws Exception {
        AesHandler handler = new AesHandler();
        init(handler, false);
        api.uploadKey("me").execute();
        assertEquals(handler.getAesKey(), lastRequest().raw.get("aesKey"));
        // The uploaded key is also persisted under "encryptionKey", which is what switches later
        // calls to encrypted form.
        assertEquals(handler.getAesKey(), KVDelegate.getInstance().getString("encryptionKey", ""));

        assertEquals("hi", params(api.post("hi").execute().body()).getString("msg"));
        // The form field is present only inside "mdata", yet the decrypted reply still shows msg
        // as "hi".
        assertTrue(lastRequest().raw.containsKey("mdata"));
        assertFalse(lastRequest().raw.containsKey("msg"));
        assertEquals("demo", lastRequest().raw.get("X-App"));

        long sent = Long.parseLong(lastRequest().raw.get("currentTimeMillis"));
        // Sleeping 5 ms makes the next request's timestamp strictly greater than the one just
        // sent.
        Thread.sleep(5);
        commonParams.put("lang", "fr"); // a later change of the common params reaches the next request
        JSONObject get = params(api.get("q1").execute().body());
        assertEquals("q1", get.getString("q"));
        assertEquals("fr", get.getString("lang"));
        // The query parameter is also wrapped, so "q" does not appear in the clear.
        assertFalse(lastRequest().raw.containsKey("q"));
        assertTrue(Long.parseLong(lastRequest().raw.get("currentTimeMillis")) > sent); // each request its own time

        assertEquals("", new JSONObject(api.logOff("me").execute().body()).getJSONObject("data").getString("session"));
        // The default "x" differs from the expected "", so this proves the key is stored as empty
        // rather than missing.
        assertEquals("", KVDelegate.getInstance().getString("encryptionKey", "x"));
        api.post("plain").execute();
        // With the key wiped, the form field travels in the clear again.
        assertEquals("plain", lastRequest().raw.get("msg"));
    }

    /** A reply that is no JSON object (here a plain file) reaches the caller as it came. */
    @Test
    public void rsaModePassesOnRepliesThatAreNotJson() throws Exception {
        init(new AesHandler(), false);
        ApiEndpoints.putFile("note.txt", "a plain note".getBytes(StandardCharsets.UTF_8));
        // A file body that does not parse as a JSON object is passed on unchanged instead of being
        // decrypted.
        assertEquals("a plain note", api.file("note.txt").execute().body());
    }

    /** ECDH handshake makes the shared key, then bodies go as {"mdata"} and whole replies are decrypted. */
    @Test
    public void ecdhModeHandshakeThenEncryptedBodies() throws Exception {
        EcdhHandler handler = new EcdhHandler();
        init(handler, true);
        MediaType json = MediaType.parse("application/json");

        // Handshake call, whose body comes back with the common param "os" added, proving the
        // shared key now works.
        JSONObject hello = params(api.json("ecdh", "1", RequestBody.create("{\"hello\":\"x\"}", json)).execute().body());
        assertEquals("x", hello.getString("hello"));
        assertEquals("android", hello.getString("os"));

        JSONObject sent = params(api.json("ecdh", null, RequestBody.create("{\"msg\":\"hi\"}", json)).execute().body());
        assertEquals("hi", sent.getString("msg"));
        // The encrypted call puts nothing on the wire but "mdata", common params included.
        assertEquals(1, lastRequest().raw.size()); // only "mdata" on the wire

        // Plain mode still adds the common params.
        JSONObject plain = params(api.json("ecdh", "3", RequestBody.create("{\"a\":\"b\"}", json)).execute().body());
        assertEquals("b", plain.getString("a"));
        assertEquals("android", plain.getString("os"));

        // a handshake reply that is not one (a plain API answer) fails the call
        assertThrows(DecryptException.class,
                () -> api.json("game", "1", RequestBody.create("{\"a\":\"b\"}", json)).execute());
    }

    /** A plain JSON body keeps its whole numbers as sent, and an empty one gets just the common params. */
    @Test
    public void ecdhModePlainJsonKeepsNumbersAndTakesEmptyBody() throws Exception {
        init(new EcdhHandler(), true);
        MediaType json = MediaType.parse("application/json");
        // 12345678901234567 is above 2^53, so parsing through a double would change its digits,
        // and 7 would become 7.0.
        JSONObject sent = params(api.json("ecdh", "3", RequestBody.create("{\"id\":7,\"uid\":12345678901234567}", json)).execute().body());
        assertEquals("7", sent.getString("id"));
        assertEquals("12345678901234567", sent.getString("uid"));
        // An empty JSON body becomes an object holding only the common params.
        assertEquals("android", params(api.json("ecdh", "3", RequestBody.create("", json)).execute().body()).getString("os"));
    }
}
