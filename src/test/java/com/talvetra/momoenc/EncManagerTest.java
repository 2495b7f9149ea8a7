/*
 * Runs the request-encryption flow against a local stub server that both exchanges keys and
 * answers API calls. Each test starts with a new server and fresh settings, with held keys,
 * exchange history, fallback state and enc configs cleared. As a result the first ApiSecurity
 * built throws EmptyEncKeyException after starting an exchange, and a second one succeeds.
 * prepared builds, fills and encodes a request, send posts it over OkHttp and wraps the reply, and
 * decode returns the reply's JSON text or throws to ask for a new exchange or to report that the
 * reply could not be opened.
 */
package com.talvetra.momoenc;

import com.talvetra.mmutil.Base64;
import com.talvetra.momo.brotlij.Brotli;
import com.talvetra.momo.brotlij.exception.BrotliException;
import com.talvetra.momo.util.jni.Coded;
import com.talvetra.momo.util.jni.Codec;
import com.talvetra.momoenc.config.DefaultEnConfig;
import com.talvetra.momoenc.exception.AesDecodeFaildException;
import com.talvetra.momoenc.exception.EmptyEncKeyException;
import com.talvetra.momoenc.exception.ExchangeKeyFinishException;
import com.talvetra.momoenc.util.LuaApiUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.KeyExchangeEndpoints;
import stubserver.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EncManagerTest {

    /**
     * One client is reused for every send in a test.
     */
    private final OkHttpClient http = new OkHttpClient();
    private LocalServer server;

    @Before
    public void setUp() {
        // A new stub per test; its base URL feeds both the exchange URL setting and every request
        // URL.
        server = LocalServer.start();
        System.setProperty(DefaultEnConfig.EXCHANGE_URL_SETTING, server.baseUrl() + KeyExchangeEndpoints.EXCHANGE_PATH);
        System.setProperty(Coded.SERVER_PK, KeyExchangeEndpoints.publicKey());
        // These property names are constants of the config and codec classes, and all of them are
        // set before init runs.
        System.setProperty(Codec.STORAGE_KEY, "storage key of this run");
        EncManager.init(RuntimeEnvironment.getApplication(), new DefaultEnConfig());
        // Clearing after init drops any key left by an earlier test, so the first request of each
        // test has to exchange.
        APIKeyholder.getInstance().clear();
        APIExchangeHelper.resetHistorySet();
        APIExchangeHelper.resetExchangeFallback();
        APIEncConfigs.reset();
    }

    @After
    public void tearDown() {
        // Resets the stub's degrade token for the fallback host, so a token set by one test cannot
        // reach the next.
        KeyExchangeEndpoints.setDegrade("fallback.example", "");
    }

    @Test
    public void initConfigSwitchesEncryptionOff() throws Exception {
        // With isOpenEnc false the form stays plain, no X-KV header is added and no key is ever
        // exchanged.
        EncManager.init(RuntimeEnvironment.getApplication(), new DefaultEnConfig() {
            @Override
            public boolean isOpenEnc() {
                return false;
            }
        });
        ApiSecurity sec = prepared("plain", null);
        assertEquals("1", sec.getFormData().get("a"));
        assertNull(sec.getHeaderData().get("X-KV"));
        assertNull(APIKeyholder.getInstance().getCurrentKeyInfo());
    }

    @Test
    public void exchangedKeySurvivesRestartUntilCleared() throws Exception {
        // With no key held, building throws, but only after running the exchange, so a key is held
        // right afterwards.
        try {
            new ApiSecurity(url("first"), 0);
            fail();
        } catch (EmptyEncKeyException expected) {
        }
        APIKeyholder.APIKeyInfo key = APIKeyholder.getInstance().getCurrentKeyInfo();
        assertTrue(key.hasChangeKey);
        // The exchanged AES key is expected to be 48 characters long.
        assertEquals(48, key.aesKey.length());
        // Dropping the singleton makes the holder load from storage again, and the same key comes
        // back.
        restart();
        assertEquals(key.aesKey, APIKeyholder.getInstance().getCurrentKeyInfo().aesKey);
        APIKeyholder.getInstance().clear();
        // After clear, a rebuilt holder finds nothing stored.
        restart();
        assertNull(APIKeyholder.getInstance().getCurrentKeyInfo());
        assertEquals(0, send("again", prepared("again", null)).mzipc); // a new exchange
        assertNotEquals(key.aesKey, APIKeyholder.getInstance().getCurrentKeyInfo().aesKey);
    }

    @Test
    public void degradeTokensKeptOnlyWhenSigned() throws Exception {
        // The stub returns tok1 as the degrade token for the fallback host in its exchange
        // response.
        KeyExchangeEndpoints.setDegrade("fallback.example", "tok1");
        APIExchangeHelper.exchangeKeySync("old1");
        assertEquals("tok1", APIKeyholder.getInstance().getToken("fallback.example"));

        APIKeyholder.getInstance().clear();
        EncManager.init(RuntimeEnvironment.getApplication(), new DefaultEnConfig() {
            @Override
            public String exchangeKey(Map<String, String> params, Map<String, String> headers) {
                // Changing the token text in the exchange response means the stored token must be
                // empty, while the new key itself is still taken.
                return super.exchangeKey(params, headers).replace("tok1", "tok2");
            }
        });
        APIExchangeHelper.exchangeKeySync("old2");
        assertTrue(APIKeyholder.getInstance().getCurrentKeyInfo().hasChangeKey);
        assertEquals("", APIKeyholder.getInstance().getToken("fallback.example"));
    }

    @Test
    public void encryptedRequestGetsDecodedReply() throws Exception {
        Map<String, String> br = new HashMap<>();
        br.put("Accept-Encoding", "br");
        // One pass asks for br and one sends no headers; only the first reply is expected to carry
        // x-ct br.
        for (Map<String, String> headers : Arrays.asList(br, null)) {
            ApiSecurity sec = prepared("profile", headers);
            // Once encoded, the form holds a single mzip field, and the field a travels inside it.
            assertEquals(1, sec.getFormData().size());
            assertTrue(sec.getFormData().containsKey("mzip"));
            RequestResult reply = send("profile", sec);
            assertEquals(0, reply.mzipc);
            assertEquals(headers == null ? null : "br", reply.getHeader("x-ct"));
            JSONObject json = new JSONObject(sec.decode(reply));
            assertEquals("1", json.getJSONObject("data").getString("a"));
        }
        // Bytes that are not a Brotli stream make decompress throw BrotliException.
        try {
            Brotli.decompress(new byte[]{1, 2, 3});
            fail();
        } catch (BrotliException expected) {
        }
    }

    @Test
    public void replyThatIsNotGzipFailsToDecode() throws Exception {
        ApiSecurity sec = prepared("profile", null);
        // This JSON is encrypted with the current key but not gzipped, so the key opens it, yet
        // decode must still throw AesDecodeFaildException.
        byte[] plain = "{\"ec\":0}".getBytes();
        byte[] key = APIKeyholder.getInstance().getCurrentKeyInfo().aesKey.getBytes();
        // The buffer size comes from the codec for this input length; aesEncode returns the count
        // it wrote, and only those bytes are used.
        byte[] out = new byte[Coded.getInstance().computeOutputLength(plain.length, 1)];
        int n = Coded.getInstance().aesEncode(plain, plain.length, key, key.length, out);
        try {
            // The header map has the per-name list shape that OkHttp's toMultimap gives.
            sec.decode(new RequestResult(Collections.singletonMap("X-MZIPC", Collections.singletonList("0")), Arrays.copyOf(out, n)));
            fail();
        } catch (AesDecodeFaildException expected) {
        }
    }

    @Test
    public void keyUnknownToServerIsExchangedAgain() throws Exception {
        // From here, the stub's feed reply is expected to make decode report that the key is
        // unknown and must be exchanged.
        ApiSecurity.addSpecialInterfaceEncParams();
        String local = APIKeyholder.getInstance().getCurrentKeyInfo().localPublicKeyHash;
        ApiSecurity sec = prepared("feed", null);
        try {
            sec.decode(send("feed", sec));
            fail();
        } catch (ExchangeKeyFinishException expected) {
        }
        // decode ran a new exchange before throwing: the local public key hash changed, and the
        // next request with it gets a normal reply.
        assertNotEquals(local, APIKeyholder.getInstance().getCurrentKeyInfo().localPublicKeyHash);
        sec = prepared("feed", null);
        assertEquals(0, send("feed", sec).mzipc);
    }

    @Test
    public void loginAfter40042CarriesCkAndSucceeds() throws Exception {
        ApiSecurity.addSpecialInterfaceEncParams();
        restart(); // a new process: the key is on disk, unknown to the server, and no ck is held
        ApiSecurity sec = prepared("login", null, 2);
        try {
            sec.decode(send("login", sec));
            fail();
        } catch (ExchangeKeyFinishException expected) {
        }
        // After the failed reply and the exchange it triggered, the rebuilt login request carries
        // a ck field and its reply decodes.
        sec = prepared("login", null, 2);
        assertTrue(sec.getFormData().containsKey("ck"));
        assertEquals("1", new JSONObject(sec.decode(send("login", sec))).getJSONObject("data").getString("a"));
    }

    @Test
    public void repeatedBadRepliesFallBackToPlainForThatHost() throws Exception {
        // Three replies are damaged in turn, and each one fails to decode.
        for (int i = 0; i < 3; i++) {
            ApiSecurity sec = prepared("pay", null);
            RequestResult reply = send("pay", sec);
            // Flips the lowest bit of the last byte of the encrypted body.
            reply.data[reply.data.length - 1] ^= 1;
            try {
                sec.decode(reply);
                fail();
            } catch (AesDecodeFaildException expected) {
            }
        }
        // After three failures, requests to this host go out plain: a is sent as is, and X-PTOKEN
        // ends with the config's fixed token.
        ApiSecurity sec = prepared("pay", null);
        assertEquals("1", sec.getFormData().get("a"));
        String token = sec.getHeaderData().get("X-PTOKEN");
        assertTrue(token.endsWith(new DefaultEnConfig().getFixPToken()));
        assertEquals("1", new JSONObject(sec.decode(send("pay", sec))).getJSONObject("data").getString("a"));
        // The token is stored under the host of the request URL.
        assertEquals(token, APIKeyholder.getInstance().getToken("127.0.0.1"));
        // Later requests to that host also stay plain.
        assertFalse(prepared("pay", null).getFormData().containsKey("mzip"));
    }

    @Test
    public void luaApiUtilKeyOpensTheServersReply() throws Exception {
        ApiSecurity sec = prepared("lua", null);
        byte[] sealed = send("lua", sec).data;
        // This reply opens with LuaApiUtil.encrypt of the shared secret as the AES key, not with
        // aesKey; the plain text is then gunzipped.
        byte[] key = LuaApiUtil.encrypt(APIKeyholder.getInstance().getCurrentKeyInfo().shareSecret).getBytes();
        // The buffer size comes from the codec for the sealed length; only the n bytes that
        // aesDecode returns are read.
        byte[] out = new byte[Coded.getInstance().computeOutputLength(sealed.length, 2)];
        int n = Coded.getInstance().aesDecode(sealed, sealed.length, key, key.length, out);
        String json = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(out, 0, n))), "UTF-8");
        assertEquals("1", new JSONObject(json).getJSONObject("data").getString("a"));
        assertArrayEquals(Base64.decode(KeyExchangeEndpoints.publicKey()), LuaApiUtil.getServerPk());
        // With the server key property removed, getServerPk throws IllegalStateException.
        System.clearProperty(Coded.SERVER_PK);
        try {
            LuaApiUtil.getServerPk();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private String url(String path) {
        return server.baseUrl() + KeyExchangeEndpoints.API_PATH + path;
    }

    /** A request with form a=1, encoded; the first try starts the exchange and asks to be sent again. */
    private ApiSecurity prepared(String path, Map<String, String> headers) throws Exception {
        return prepared(path, headers, 0);
    }

    /** The same with an encryption type (2: login). */
    private ApiSecurity prepared(String path, Map<String, String> headers, int type) throws Exception {
        // The retry uses the key that the first, failed attempt exchanged; a second
        // EmptyEncKeyException is not caught and fails the test.
        ApiSecurity sec;
        try {
            sec = new ApiSecurity(url(path), type);
        } catch (EmptyEncKeyException e) {
            sec = new ApiSecurity(url(path), type);
        }
        Map<String, String> form = new HashMap<>();
        form.put("a", "1");
        // Headers are copied, so the map the request holds is never the caller's own, such as the
        // br map reused in a loop.
        sec.setData(form, headers == null ? null : new HashMap<>(headers));
        sec.encode();
        return sec;
    }

    /** The transport: posts the form (fields without a value left out) and headers, with the config's user agent. */
    private RequestResult send(String path, ApiSecurity sec) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : sec.getFormData().entrySet()) {
            if (e.getValue() != null) form.add(e.getKey(), e.getValue());
        }
        Request.Builder request = new Request.Builder().url(url(path)).post(form.build())
                .header("User-Agent", EncManager.getEnConfig().getUserAgent());
        // Each header from the request, such as X-KV or X-PTOKEN, is set, and it replaces any
        // earlier header of the same name.
        for (Map.Entry<String, String> e : sec.getHeaderData().entrySet()) request.header(e.getKey(), e.getValue());
        // try-with-resources closes the response after its whole body has been read into the
        // result.
        try (Response response = http.newCall(request.build()).execute()) {
            // RequestResult takes the headers as lists per name, the shape toMultimap gives.
            return new RequestResult(response.headers().toMultimap(), response.body().bytes());
        }
    }

    /** A new process: the holder is built again from what is stored. */
    private static void restart() throws Exception {
        // Clears the private static singleton through reflection; code still holding the old
        // holder keeps it.
        Field instance = APIKeyholder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
