/*
 * Runs one of two store actions for a bridge call and replies to the page through dispatchToWeb.
 * Code 0 asks the billing API for update information; any other code opens the store page.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class StoreRunnable implements Runnable {
    public final JsBridge host;
    public final String callbackId;
    public final int action;

    public StoreRunnable(JsBridge h, String callback, int what) {
        host = h; callbackId = callback; action = what;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                MainActivity activity = host.activity;
                try {
                    if (activity.apiClient == null) {
                        throw new IOException();
                    }
                    // Sends store "web" and installed_version 5 through callApi, which may answer
                    // from the offline cache. Any failure, including a missing apiClient, is
                    // reported as "connection".
                    JSONObject body = new JSONObject().put("store", "web")
                            .put("installed_version", 5);
                    MainActivity.dispatchToWeb(activity, callbackId,
                            activity.apiClient.callApi("updates", body), null);
                } catch (Exception error) {
                    MainActivity.dispatchToWeb(activity, callbackId, null, "connection");
                }
            }
            default -> {
                MainActivity activity = host.activity;
                try {
                    // First tries to open the page in one specific store app by package. If that
                    // app is absent, ActivityNotFoundException leads to a plain view intent that
                    // any app able to open the page can handle.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://shop.example/poets/reader/"))
                            .setPackage("com.farsitel.bazaar");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        // Falls back to any app that can open the page.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://shop.example/poets/reader/")));
                    }
                    MainActivity.dispatchToWeb(activity, callbackId,
                            new JSONObject().put("opened", true), null);
                } catch (Exception error) {
                    // Reported only when even the fallback intent could not be started.
                    MainActivity.dispatchToWeb(activity, callbackId, null, "store_unavailable");
                }
            }
        }
    }
}
