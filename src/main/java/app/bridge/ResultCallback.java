/*
 * Sends the outcome of an asynchronous bridge call back to the page under callbackId, with
 * behaviour chosen by the integer action code. Most codes forward the result, or the error when
 * the result is null. Code 4 checks a checkout link and opens it. Code 5 also posts a follow-up
 * DispatchTask.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;

public final class ResultCallback {
    public final JsBridge host;
    public final String callbackId;
    public final int action;

    public ResultCallback(JsBridge h, String callback, int what) {
        host = h; callbackId = callback; action = what;
    }

    public final void deliverResult(String error, JSONObject result) {
        switch (action) {
            // The error is passed only when result is null, so a non-null result always wins, even
            // if an error string was also given.
            case 0 ->
                    MainActivity.dispatchToWeb(host.activity, callbackId,
                            result,
                            result == null ? error : null);
            case 1 ->
                    MainActivity.dispatchToWeb(host.activity, callbackId,
                            result,
                            result == null ? error : null);
            case 2 -> MainActivity.dispatchToWeb(host.activity,
                    callbackId, result, result == null ? error : null);
            case 3 -> MainActivity.dispatchToWeb(host.activity,
                    callbackId, result, result == null ? error : null);
            case 4 -> {
                String resolved = error;
                if (result != null) {
                    try {
                        // The link must be https on one fixed host with this exact path, trailing
                        // slash included. A mismatch, a missing key or a failure to start the
                        // activity is reported as "connection".
                        Uri target = Uri.parse(result.getString("checkout_url"));
                        if (!"https".equals(target.getScheme()) || !"shop.example".equals(target.getHost())
                                || !target.getPath().equals("/poets/reader/checkout/")) {
                            throw new SecurityException();
                        }
                        host.activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                        MainActivity.dispatchToWeb(host.activity, callbackId,
                                new JSONObject().put("started", true), null);
                        // Returning here skips the error dispatch below once the link has opened.
                        return;
                    } catch (Exception error1) {
                        resolved = "connection";
                    }
                }
                // Reached when result was null, in which case the original error is passed
                // through, or when the check or launch failed.
                MainActivity.dispatchToWeb(host.activity, callbackId, null, resolved);
            }
            case 5 -> {
                MainActivity.dispatchToWeb(host.activity, callbackId,
                        result, result == null ? error : null);
                // The task is posted to the main handler, so it runs after this reply has been
                // dispatched. It receives an empty JSON object and code 1.
                host.activity.mainHandler.post(new DispatchTask(host.activity, new JSONObject(), 1));
            }
            case 6 ->
                    MainActivity.dispatchToWeb(host.activity, callbackId,
                            result, result == null ? error : null);
            default ->
                    MainActivity.dispatchToWeb(host.activity, callbackId, result, result == null ? error : null);
        }
    }
}
