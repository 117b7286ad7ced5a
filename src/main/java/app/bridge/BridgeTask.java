/*
 * Turns one reply into a call of window.HafezApp.receive(id, payload, error) in the activity's
 * WebView.
 */
package app.bridge;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;

/** Hands one reply to the page's window.HafezApp.receive on the main thread. */
public final class BridgeTask implements Runnable {
    public final MainActivity activity;
    public final String callbackId;
    public final JSONObject payload;
    public final String error;

    public BridgeTask(MainActivity mainActivity, String callback, JSONObject result, String code, int what) {
        activity = mainActivity; callbackId = callback; payload = result; error = code;
    }

    @Override
    public void run() {
        // A destroyed activity's WebView takes no more calls.
        if (activity.destroyed || activity.webView == null) return;
        // A null payload prints as null through string concatenation, and quote escapes the id and
        // the error: id c1 with error connection yields receive("c1",null,"connection"). The &&
        // guard skips the call when the page has no HafezApp.
        activity.webView.evaluateJavascript("window.HafezApp&&window.HafezApp.receive("
                + JSONObject.quote(callbackId) + "," + payload + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")", null);
    }
}
