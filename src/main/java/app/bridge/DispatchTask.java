/*
 * Pushes the current access state into the page each time it runs. It reuses one JSONObject, and
 * its four keys are overwritten on every run.
 */
package app.bridge;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the page the access state through window.HafezApp.onAccess. As one of Entitlement's
 * listeners it runs on every refresh and poll, and drops itself once its activity is destroyed.
 */
public final class DispatchTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject state;

    public DispatchTask(MainActivity mainActivity, JSONObject accessState, int what) {
        activity = mainActivity; state = accessState;
    }

    @Override
    public void run() {
        // Once the activity is gone the task unregisters itself, so later refreshes stop reaching
        // a dead WebView.
        if (activity.destroyed || activity.webView == null) {
            Entitlement.listeners.remove(this);
            return;
        }
        try {
            state.put("entitled", Entitlement.isEntitled()).put("kind", Entitlement.getKind())
                    .put("refreshing", Entitlement.refreshing).put("account", Entitlement.phoneSessionInfo());
        } catch (JSONException ignored) {
            // Only a null key or a non-finite number fails put.
        }
        // The page receives one object such as onAccess({"entitled":false,"kind":"trial",...}),
        // guarded like receive so that an undefined HafezApp skips it.
        activity.webView.evaluateJavascript("window.HafezApp&&window.HafezApp.onAccess(" + state + ")", null);
    }
}
