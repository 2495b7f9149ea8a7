/*
 * Calls a Retrofit interface built by RetrofitFactory with CustomConverterFactory against the
 * local stub server, checking how bodies and replies are converted. A request without a session
 * cookie gets API error code 1016, which arrives as HttpLoginException. With a cookie set, a
 * Profile bean is posted and read back as ApiResponseEntity data. A File body is sent as
 * application/octet-stream, and an HTML page where JSON is expected fails with Gson's
 * JsonSyntaxException.
 */
package com.talvetra.mdp.netlib.http.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.network.NetworkConfig;

import com.game.sdk.network.utils.CommonParamUtils;
import com.google.gson.JsonSyntaxException;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.mdp.netlib.bean.ApiResponseEntity;
import com.talvetra.mdp.netlib.exception.HttpLoginException;
import com.talvetra.mdp.netlib.http.HttpConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import stubserver.ApiEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CustomConverterFactoryTest {

    /**
     * Public with getters, since the existing comment shows the form is built from getters and a
     * field without one is left out.
     */
    public static class Profile {
        private static final long serialVersionUID = 1L; // no getter: left out of the form
        private String nickname;
        private int age;

        Profile(String nickname, int age) {
            this.nickname = nickname;
            this.age = age;
        }

        public String getNickname() {
            return nickname;
        }

        public int getAge() {
            return age;
        }
    }

    interface ProfileApi {
        @GET("game/user/profile")
        Call<ApiResponseEntity<Profile>> get();

        @POST("game/user/profile")
        Call<ApiResponseEntity<Profile>> save(@Body Profile profile);

        @POST("game/echo")
        Call<String> send(@Body File file);

        @GET("files/busy.html")
        Call<ApiResponseEntity<Profile>> errorPage();
    }

    /** An API error code becomes its exception; a bean goes as a form and comes back as data; a reply that is no JSON fails. */
    @Test
    public void errorCodesBeansAndFiles() throws Exception {
        RetrofitFactory.init(new HttpConfig().setBaseUrl(LocalServer.start().baseUrl() + "/")
                .addRetrofitConverter(CustomConverterFactory.create()));
        // The session cookie jar carries the cookie set through CommonParamUtils, which decides
        // whether the profile endpoint accepts the call.
        RetrofitFactory.setCookie(new NetworkConfig.SessionCookieJar());
        ProfileApi api = RetrofitFactory.getApi(ProfileApi.class);

        // With no cookie the stub answers error code 1016, which the converter throws as
        // HttpLoginException instead of returning a body.
        CommonParamUtils.INSTANCE.setCookie(null);
        HttpLoginException login = assertThrows(HttpLoginException.class, () -> api.get().execute());
        assertEquals(1016, login.errorCode);

        CommonParamUtils.INSTANCE.setCookie("s-42");
        api.save(new Profile("Ann", 7)).execute();
        // The same profile sent in the save comes back, with ec 0 for success and the data
        // converted back into a Profile.
        ApiResponseEntity<Profile> got = api.get().execute().body();
        assertEquals(0, got.getEc());
        assertEquals("Ann", got.getData().getNickname());
        assertEquals(7, got.getData().getAge());

        File file = File.createTempFile("body", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The echo endpoint answers with the request's headers under data.headers, so the File
        // body's content type can be checked.
        JSONObject echo = new JSONObject(api.send(file).execute().body()).getJSONObject("data");
        assertEquals("application/octet-stream", echo.getJSONObject("headers").getString("content-type"));

        ApiEndpoints.putFile("busy.html", "<html><body>Busy</body></html>".getBytes(StandardCharsets.UTF_8));
        // The stub serves this HTML page, so the reply cannot be parsed as JSON and the Gson error
        // reaches the caller.
        assertThrows(JsonSyntaxException.class, () -> api.errorPage().execute());
    }
}
