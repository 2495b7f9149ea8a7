/*
 * Robolectric tests of the HTTP stack that NetworkConfig, RetrofitFactory and HttpClient build,
 * run against a LocalServer stub whose echo endpoint reports back what it received. Each test
 * starts the server, points an HttpConfig's base URL at it, initialises Retrofit from that config,
 * and then calls EchoApi. The assertions read method, params and headers from the reply's "data"
 * object. AppContext, the CommonParamUtils cookie, RetrofitFactory and HttpClient are process-wide
 * state, so every test initialises them again before its first call.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.game.sdk.network.utils.CommonParamUtils;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.mdp.netlib.http.HttpClient;
import com.talvetra.mdp.netlib.http.HttpConfig;
import com.talvetra.mmutil.app.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import okhttp3.EventListener;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;
import stubserver.ApiEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkConfigTest {

    /**
     * Paths are relative to the configured base URL. get and post both reach the same echo
     * endpoint, and fetch downloads any stub path.
     */
    interface EchoApi {
        @GET("game/echo")
        Call<String> get(@Query("q") String q);

        @FormUrlEncoded
        @POST("game/echo")
        Call<String> post(@Field("msg") String msg);

        @GET
        Call<ResponseBody> fetch(@Url String url);
    }

    /**
     * Runs the call synchronously on the test thread and parses the body as JSON. A reply without
     * a "data" object throws a JSONException and fails the test.
     */
    private static JSONObject data(Call<String> call) throws Exception {
        return new JSONObject(call.execute().body()).getJSONObject("data");
    }

    /** The stack NetworkConfig builds sends headers, common params and the session cookie. */
    @Test
    public void networkConfigStackCarriesHeadersParamsAndCookie() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CommonParamUtils.INSTANCE.setCookie("tok-1");
        // Retrofit rejects a base URL that does not end in "/", and relative paths such as
        // "game/echo" resolve under it.
        HttpConfig config = NetworkConfig.INSTANCE.createHttpConfig(app).setBaseUrl(LocalServer.start().baseUrl() + "/");
        NetworkConfig.INSTANCE.initRetrofit(config);
        // Only valid after initRetrofit, which installs the config the API is created from.
        EchoApi api = RetrofitFactory.getApi(EchoApi.class);

        JSONObject get = data(api.get("x"));
        assertEquals("GET", get.getString("method"));
        assertEquals("x", get.getJSONObject("params").getString("q"));
        // "os" was never passed by the caller, so it must come from the stack's common params.
        assertEquals("android", get.getJSONObject("params").getString("os"));
        assertEquals(app.getPackageName(), get.getJSONObject("headers").getString("x-package"));
        assertEquals("SESSIONID=tok-1", get.getJSONObject("headers").getString("cookie"));

        // For a form POST, the echoed params hold both the form field and the common param.
        JSONObject post = data(api.post("hi"));
        assertEquals("hi", post.getJSONObject("params").getString("msg"));
        assertEquals("android", post.getJSONObject("params").getString("os"));

        // common params set after the build (as onLogout does) reach the next request, also on the gift client
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", "fr");
        // Replaces the config's common params after the clients were built. The request below only
        // carries "lang" if the stack reads params per request.
        config.setCommonParams(params);
        // Builds the gift client from the same config object, so it shares the updated params.
        HttpClient.getInstance().initGift(config);
        JSONObject gift = data(HttpClient.getInstance().getGiftRetrofit().create(EchoApi.class).get("g"));
        assertEquals("fr", gift.getJSONObject("params").getString("lang"));
    }

    /** A config rebuilt through its Builder keeps its crypto interceptor, so requests still take that step. */
    @Test
    public void rebuiltConfigKeepsCryptoInterceptor() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        HttpConfig config = new HttpConfig().setBaseUrl(LocalServer.start().baseUrl() + "/")
                .setCryptoInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Sealed", "1").build()));
        // newBuilder copies the config and changes only the read timeout. The echoed header
        // appears only if the copy still runs the crypto interceptor.
        RetrofitFactory.init(config.newBuilder().setReadTimeout(20000).build());
        // The echo reports header names in lower case, so "X-Sealed" is read back as "x-sealed".
        assertEquals("1", data(RetrofitFactory.getApi(EchoApi.class).get("x")).getJSONObject("headers").getString("x-sealed"));
    }

    /** cancelAllHttpRequest on the stack initSdk builds leaves no call, running or queued, to complete. */
    @Test
    public void cancelAllLeavesNoCallToComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ApiEndpoints.putFile("slow.bin", new byte[4_000_000]); // 0.5 s or more to send
        // a slow cancel, as on a busy device, gives cancelled calls time to end and free their slots
        NetworkConfig.INSTANCE.initRetrofit(NetworkConfig.INSTANCE.createHttpConfig(app)
                .setBaseUrl(LocalServer.start().baseUrl() + "/").setEventListener(new EventListener() {
                    @Override
                    public void canceled(okhttp3.Call call) {
                        // Holds each cancel callback for 20 ms, so cancelling all 12 calls takes
                        // about 240 ms, during which running calls may end and queued ones may be
                        // promoted.
                        LockSupport.parkNanos(20_000_000);
                    }
                }));
        AtomicInteger completed = new AtomicInteger();
        // Counts every callback, success or failure. The await below can only pass once all 12
        // calls have ended.
        CountDownLatch ended = new CountDownLatch(12);
        // Twelve calls to one host exceed OkHttp's default limit of five running requests per
        // host, so some are still queued when the cancel comes.
        for (int i = 0; i < 12; i++) {
            RetrofitFactory.getApi(EchoApi.class).fetch("files/slow.bin").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    completed.incrementAndGet();
                    ended.countDown();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    ended.countDown();
                }
            });
        }
        // Issued right after enqueuing, while the running calls are still downloading the 4 MB
        // file.
        HttpClient.getInstance().cancelAllHttpRequest();
        // Fails if any call never calls back within 20 s.
        assertTrue(ended.await(20, TimeUnit.SECONDS));
        // Any onResponse, even one from a call started after the cancel, counts as a completion
        // and fails the test.
        assertEquals(0, completed.get());
    }
}
