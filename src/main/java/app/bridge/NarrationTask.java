/*
 * Carries one path and body to Entitlement.request on whatever thread runs it, and passes the
 * outcome to its ResultCallback as (error, result).
 */
package app.bridge;

import org.json.JSONObject;

/** Runs one access-server request on Entitlement's executor and hands its reply or error code on. */
public final class NarrationTask implements Runnable {
  public final String path;
  public final JSONObject extra;
  public final ResultCallback callback;

  public NarrationTask(String requestPath, JSONObject requestExtra, ResultCallback resultCallback) {
    path = requestPath; extra = requestExtra; callback = resultCallback;
  }

  @Override public void run() {
    JSONObject result = null;
    String error = null;
    try {
      result = Entitlement.request(path, extra);
    } catch (EntitlementException failure) {
      // A refusal keeps its server reason as the code; any other failure is reported as
      // connection.
      error = failure.reason;
    } catch (Exception failure) {
      error = "connection";
    }
    callback.deliverResult(error, result);
  }
}
