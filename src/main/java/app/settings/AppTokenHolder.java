/*
 * Supplies an app token through a static getter returning a fixed string constant.
 */
package app.settings;

public final class AppTokenHolder {

    public static final AppTokenHolder INSTANCE = new AppTokenHolder();

    public static String getToken() {
        return "YOUR_APP_TOKEN";
    }
}
