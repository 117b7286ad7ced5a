/*
 * Helpers the tests share to start MainActivity under Robolectric and to reach into its WebView.
 * launch resets the static Entitlement and download state, gives the device a fresh ANDROID_ID,
 * brings the network up and waits for the entitlement refresh to end. The other helpers read the
 * shadow WebView for the loaded URL, the registered bridge, the last evaluated script, or the
 * client's answer to a request. server and devices are static, so all tests in one process share
 * the server and its paid set, while device ids keep counting up.
 */
package app.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import ir.fenrirel.poetbooks.AudioDownloadService;
import ir.fenrirel.poetbooks.MainActivity;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** Launches the app as a device would run it: its own ANDROID_ID, a network, the stand-in server. */
public final class TestApp {
    static StandInServer server;
    static int devices;

    public static MainActivity launch() throws Exception {
        server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A new device each launch, so no test inherits another's paid state or stored grant.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device" + ++devices);
        network(true, false);
        // Without these resets, static state left by an earlier activity would carry its grant and
        // listeners into this one.
        Entitlement.appContext = null;
        Entitlement.grant = null;
        Entitlement.listeners.clear();
        AudioDownloadService.downloadRunning.set(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests start only once the entitlement refresh begun during setup has finished.
        until(() -> !Entitlement.refreshing);
        return activity;
    }

    static void network(boolean connected, boolean metered) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // metered picks a mobile network type instead of Wi-Fi. The info always reports connected,
        // and whether the internet can be reached is set separately through the capabilities
        // below.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Without NET_CAPABILITY_INTERNET the active network still exists but lacks internet,
        // which is how connected false is expressed.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The 10 ms sleep gives background threads time to post their work, and each pass then
        // drains the main looper.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    public static JsBridge bridge(MainActivity activity) {
        return (JsBridge) web(activity).getJavascriptInterface("HafezNative");
    }

    /** Waits for the page's last script to contain the text, and returns it. */
    public static String page(MainActivity activity, String text) throws InterruptedException {
        // String.valueOf turns the null that stands before any script has run into "null", so
        // contains does not throw.
        until(() -> String.valueOf(web(activity).getLastEvaluatedJavascript()).contains(text));
        return web(activity).getLastEvaluatedJavascript();
    }

    /** What the activity's WebView client answers for a GET of the URL. */
    static WebResourceResponse get(MainActivity activity, String url) {
        // The request is built by hand: only the URL and the GET method carry data, with no
        // headers, no redirect and not for the main frame.
        return web(activity).getWebViewClient().shouldInterceptRequest(activity.webView, new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
