/*
 * Background refresh: it asks the server to restore this device's grant, and always clears
 * refreshing and notifies listeners, even on failure.
 */
package app.bridge;

import android.util.Log;

public final class RestoreTask implements Runnable {
  @Override public final void run() {
    try {
      Entitlement.request("/v1/trial/restore", null);
    } catch (Exception error) {
      Log.w("HafezAccess", "Refresh failed: " + error.getClass().getSimpleName());
    } finally {
      Entitlement.refreshing = false;
      Entitlement.notifyListeners();
    }
  }
}
