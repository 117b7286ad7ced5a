/*
 * Main-thread loop that runs every second. It notifies listeners, then, unless a refresh is
 * already running, derives a local status from the grant and starts a refresh when needed. The
 * status decides only whether to refresh; it is not stored or published.
 */
package app.bridge;

import android.os.SystemClock;

public final class StatusPoller implements Runnable {
  @Override public final void run() {
    Entitlement.notifyListeners();
    // Based only on kind, so an expired subscription or gift still counts and keeps being
    // re-checked.
    boolean activePaidGrant = Entitlement.isOwner() || "subscription".equals(Entitlement.getKind()) || "gift".equals(Entitlement.getKind());
    if (!Entitlement.refreshing) {
      String status;
      synchronized (Entitlement.class) {
        // The first matching case wins. needs_connection means an active grant whose expiry either
        // cannot be estimated or has not yet passed.
        if (Entitlement.appContext != null && !RequestSigner.isTrustedApp(Entitlement.appContext)) status = "untrusted_app";
        else if (Entitlement.grant != null && "device_changed".equals(Entitlement.grant.optString("status")))
          status = "device_changed";
        else if (Entitlement.isEntitled()) status = "active";
        else if (Entitlement.grant == null) status = "unknown";
        else if ("unclaimed".equals(Entitlement.grant.optString("status"))) status = "unclaimed";
        else if ("active".equals(Entitlement.grant.optString("status"))
            && (Entitlement.getServerTimeMillis() == Long.MAX_VALUE
            || Entitlement.getServerTimeMillis() < Entitlement.grant.optLong("expires_at") * 1000L)) status = "needs_connection";
        else status = "expired";
      }
      // Paid grants are re-checked every 30 seconds.
      if ("needs_connection".equals(status) || (activePaidGrant
          && SystemClock.elapsedRealtime() - Entitlement.checkedElapsed >= 30L * 1000L)) {
        Entitlement.startRefresh();
      }
    }
    // Reposts even during a refresh, so polling never stops once it has started.
    Entitlement.mainHandler.postDelayed(this, 1000L);
  }
}
