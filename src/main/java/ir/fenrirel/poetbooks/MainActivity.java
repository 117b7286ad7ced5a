/*
 * Hosts one full-screen WebView that loads the bundled poetry web app and gives it native features
 * through a JsBridge named HafezNative. onCreate sets the window colours, entitlement, vibrator
 * and the optional billing and narration helpers, then configures and loads the WebView. Native
 * code replies to the page through dispatchToWeb, which posts a BridgeTask to the main thread.
 * Back presses go first to the page's HafezApp.back(), and file chooser results come back through
 * onActivityResult into filePathCallback. onDestroy shuts down both executors, completes a pending
 * chooser callback and tears down the WebView.
 */
package ir.fenrirel.poetbooks;

import app.bridge.AssetWebViewClient;
import app.bridge.BillingApiClient;
import app.bridge.BridgeTask;
import app.bridge.ChooserWebChromeClient;
import bridge.CompatHelper;
import app.bridge.DarkModeHelper;
import app.bridge.Entitlement;
import app.bridge.FileChooserResultCallback;
import bridge.InsetsListener;
import app.bridge.JsBridge;
import app.bridge.NarrationManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final int defaultCode = 0;

    /**
     * Both executors are stopped with shutdownNow in onDestroy, which interrupts tasks still
     * running.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService workerPool = Executors.newFixedThreadPool(3);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set first thing in onDestroy.
     */
    public boolean destroyed;
    public WebView webView;
    /**
     * The pending file chooser callback, completed once, either with the picked Uri in
     * onActivityResult or with null in onDestroy.
     */
    public ValueCallback filePathCallback;
    /**
     * Stays null if its constructor throws, and so does narrationManager, so code that uses them
     * must check for null.
     */
    public BillingApiClient apiClient;
    public NarrationManager narrationManager;
    public Vibrator vibrator;

    // Configuration handed to the web page
    public static JSONObject buildAppConfig(final MainActivity activity)
        throws JSONException {
        // All values are fixed except account, which comes from Entitlement.phoneSessionInfo().
        return new JSONObject()
            .put("debug", false)
            .put("store", "web")
            .put("store_name", "اسنپ‌پی")
            .put("logo", "assets/snapp-pay.svg")
            .put("account", Entitlement.phoneSessionInfo())
            .put("billing", new JSONObject()
                .put("message", "خرید اشتراک با اسنپ‌پی"));
    }

    public static void dispatchToWeb(
        final MainActivity activity,
        final String name,
        final JSONObject payload,
        final String extra
    ) {
        // Posts to the main looper because WebView may only be touched on the UI thread, so this
        // can be called from any thread.
        activity.mainHandler.post(
            new BridgeTask(activity, name, payload, extra, 3)
        );
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        // The same dark colour as the root layout and the WebView background.
        getWindow().setStatusBarColor(Color.rgb(0, 14, 22));
        getWindow().setNavigationBarColor(Color.rgb(0, 14, 22));
        getWindow().getDecorView().setSystemUiVisibility(0);
        Entitlement.initialize(this);
        // VibratorManager exists only from Android 12 (S), and earlier versions get the Vibrator
        // service directly.
        vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? ((VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE))
                .getDefaultVibrator()
            : (Vibrator) getSystemService(VIBRATOR_SERVICE);

        try {
            apiClient = new BillingApiClient(this);
        } catch (Exception e) {
            // not available
        }
        try {
            narrationManager = new NarrationManager(this);
        } catch (Exception e) {
            // not available
        }

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0, 14, 22));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(0, 14, 22));
        root.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);
        // The insets listener is installed only on Android 15 (VANILLA_ICE_CREAM) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        }

        WebView.setWebContentsDebuggingEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatHelper.setupLayoutInsets(root);
            CompatHelper.setupWebView(webView);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Android 13 (TIRAMISU) and later turn off algorithmic darkening through DarkModeHelper,
        // while Q to S use CompatHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            DarkModeHelper.disableAlgorithmicDarkening(settings);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatHelper.configureSettings(settings);
        }
        // File access is off and content access on, mixed content is blocked, and JavaScript
        // cannot open new windows.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(
            WebSettings.MIXED_CONTENT_NEVER_ALLOW
        );
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // The page may start audio without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // The page must use the name HafezNative, which onDestroy removes before destroying the
        // WebView.
        webView.addJavascriptInterface(new JsBridge(this), "HafezNative");
        webView.setWebViewClient(new AssetWebViewClient(this));
        webView.setWebChromeClient(new ChooserWebChromeClient(this));
        // The page loads over https while file access stays disabled, and the WebViewClient is set
        // just before so it handles this first load.
        webView.loadUrl(
            "https://appassets.androidplatform.net/poetbook/index.html"
        );
    }

    @Override
    public final void onBackPressed() {
        // Without a WebView the default back behaviour applies.
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // The expression gives false when the page has not defined HafezApp.
        webView.evaluateJavascript(
            "window.HafezApp?window.HafezApp.back():false",
            new FileChooserResultCallback(this)
        );
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        singleExecutor.shutdownNow();
        workerPool.shutdownNow();
        if (vibrator != null) vibrator.cancel();
        // A chooser callback must always get a value, and null tells the page the chooser was
        // cancelled.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        if (webView != null) {
            webView.removeJavascriptInterface("HafezNative");
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops any vibration when the activity leaves the foreground.
        if (vibrator != null) vibrator.cancel();
    }

    @Override
    public final void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 4817 with a pending chooser are handled, and anything else
        // is ignored.
        if (requestCode != 4817 || filePathCallback == null) return;

        // Stays null when the user cancels or no data comes back; only the single Uri from
        // data.getData() is used.
        Uri[] results = null;
        if (
            resultCode == RESULT_OK &&
            data != null &&
            data.getData() != null
        ) {
            results = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(results);
        // Cleared so the same callback is never completed twice.
        filePathCallback = null;
    }
}
