/*
 * Exposes the page's native calls, each answered by callback id through
 * MainActivity.dispatchToWeb. Network and storage work goes to the activity's workerPool and store
 * opening to the main handler. Account and billing calls go to Entitlement.requestAsync with a
 * ResultCallback. The constructor also registers a DispatchTask so that access changes reach this
 * page.
 */
package app.bridge;

import android.os.VibrationEffect;
import android.webkit.JavascriptInterface;

import ir.fenrirel.poetbooks.AudioDownloadService;
import ir.fenrirel.poetbooks.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's "HafezNative" interface. Each call with a callback id is answered through
 * MainActivity.dispatchToWeb; blocking work runs off the main thread.
 */
public final class JsBridge {
    public final MainActivity activity;

    /**
     * Every bridge adds its own listener, and that listener leaves the list the next time it runs
     * after its activity is destroyed.
     */
    public JsBridge(MainActivity mainActivity) {
        activity = mainActivity;
        // Access-state changes reach this activity's page.
        Entitlement.listeners.add(new DispatchTask(mainActivity, new JSONObject(), 1));
    }

    /**
     * Answered at once on the calling thread; a config that fails to build reaches the page as
     * connection.
     */
    @JavascriptInterface
    public void getConfig(String callbackId) {
        try {
            MainActivity.dispatchToWeb(activity, callbackId, MainActivity.buildAppConfig(activity), null);
        } catch (JSONException error) {
            MainActivity.dispatchToWeb(activity, callbackId, null, "connection");
        }
    }

    /** A reader API call; a failure reaches the page as its code. */
    @JavascriptInterface
    public void callApi(final String callbackId, final String action, final String body) {
        // An empty or missing body is sent as null. A missing apiClient and an exception without a
        // message both become connection, so the page gets a reply on every failure path.
        activity.workerPool.execute(() -> {
            JSONObject result = null;
            String error = null;
            try {
                if (activity.apiClient == null) throw new IOException("connection");
                result = activity.apiClient.callApi(action, body == null || body.isEmpty() ? null : new JSONObject(body));
            } catch (Exception failure) {
                error = failure.getMessage() == null ? "connection" : failure.getMessage();
            }
            MainActivity.dispatchToWeb(activity, callbackId, result, error);
        });
    }

    @JavascriptInterface
    public void checkUpdates(String callbackId) {
        // The update check runs on the worker pool, while openStore posts to the main handler; the
        // last StoreRunnable argument picks between the two jobs.
        activity.workerPool.execute(new StoreRunnable(this, callbackId, 0));
    }

    @JavascriptInterface
    public void openStore(String callbackId) {
        activity.mainHandler.post(new StoreRunnable(this, callbackId, 1));
    }

    @JavascriptInterface
    public void phoneStart(String callbackId, String extra) {
        access(callbackId, "/v1/account/phone/start", extra, 0);
    }

    @JavascriptInterface
    public void phoneVerify(String callbackId, String extra) {
        access(callbackId, "/v1/account/phone/verify", extra, 1);
    }

    @JavascriptInterface
    public void contactLogin(String callbackId, String extra) {
        access(callbackId, "/v1/account/contact/start", extra, 2);
    }

    @JavascriptInterface
    public void restoreAccount(String callbackId) {
        access(callbackId, "/v1/account/restore", null, 3);
    }

    /** Opens the purchase intent's checkout page in the browser. */
    @JavascriptInterface
    public void purchase(String callbackId) {
        access(callbackId, "/v1/billing/intent", null, 4);
    }

    @JavascriptInterface
    public void logout(String callbackId) {
        access(callbackId, "/v1/account/logout", null, 5);
    }

    @JavascriptInterface
    public void restoreIntent(String callbackId) {
        access(callbackId, "/v1/web/billing/restore-intent", null, 6);
    }

    /**
     * Bad JSON in extra is answered with invalid_request here, without any request being made.
     * action is passed to ResultCallback along with the callback id, and each public method uses
     * its own value from 0 to 6.
     */
    public void access(String callbackId, String path, String extra, int action) {
        try {
            Entitlement.requestAsync(path, extra == null || extra.isEmpty() ? null : new JSONObject(extra),
                    new ResultCallback(this, callbackId, action));
        } catch (JSONException error) {
            MainActivity.dispatchToWeb(activity, callbackId, null, "invalid_request");
        }
    }

    /** Starts an audio book download: {"collections": [...], "reader": ..., "wifi_only": ...}. */
    @JavascriptInterface
    public void startDownload(final String callbackId, final String request) {
        // Malformed JSON or a request the service refuses gives invalid_request, an IOException
        // gives connection, and success replies {"started":true}.
        activity.workerPool.execute(() -> {
            try {
                AudioDownloadService.startDownload(activity, new JSONObject(request));
                MainActivity.dispatchToWeb(activity, callbackId, new JSONObject().put("started", true), null);
            } catch (IllegalArgumentException | JSONException error) {
                MainActivity.dispatchToWeb(activity, callbackId, null, "invalid_request");
            } catch (IOException error) {
                MainActivity.dispatchToWeb(activity, callbackId, null, "connection");
            }
        });
    }

    @JavascriptInterface
    public void getDownloadProgress(String callbackId) {
        try {
            MainActivity.dispatchToWeb(activity, callbackId, AudioDownloadService.getProgress(activity), null);
        } catch (JSONException error) {
            MainActivity.dispatchToWeb(activity, callbackId, null, "connection");
        }
    }

    /**
     * A missing vibrator makes this a no-op; createOneShot throws for a duration of zero or less.
     */
    @JavascriptInterface
    public void vibrate(long milliseconds) {
        if (activity.vibrator != null) {
            activity.vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
