/*
 * Checks connectivity and keeps signed offline copies of reader API replies under files/offline.
 * The whole signed object is stored rather than its reply, so a copy is verified before it is
 * written and again every time it is read. Reading uses a null nonce because the fetching
 * request's nonce is not stored.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Connectivity, and the store of the reader API's signed offline copies in the app's private
 * storage, one file per action and body.
 */
public final class NetworkUtil {
  public final File dir;
  public final JSONObject config;

  public NetworkUtil(Context context, JSONObject trialConfig) {
    dir = new File(context.getFilesDir(), "offline");
    config = trialConfig;
  }

  /** True when the active network reaches the internet. */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    // A missing connectivity service and missing capabilities for the active network both yield
    // false.
    NetworkCapabilities capabilities = manager == null ? null
        : manager.getNetworkCapabilities(manager.getActiveNetwork());
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  /** Keeps the copy only if it is signed for this action, this device and the fetching request's nonce. */
  public void saveOffline(String action, JSONObject body, JSONObject offline, String nonce) throws IOException {
    check(action, offline, nonce);
    // The check runs before the directory is created, so a copy that fails verification never
    // touches storage.
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("offline_cache");
    try (OutputStream output = new FileOutputStream(file(action, body))) {
      output.write(offline.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  public JSONObject offlineResponse(String action, JSONObject body) throws IOException {
    try (InputStream input = new FileInputStream(file(action, body))) {
      // Any failure, a missing file as much as a bad signature, reaches callers as the same
      // connection IOException.
      return check(action, new JSONObject(BillingApiClient.readStream(input, 1024 * 1024)), null);
    } catch (Exception error) {
      throw new IOException("connection");
    }
  }

  /** The reply of a verified copy; a nonce of null is not checked. Any failure is IOException. */
  public JSONObject check(String action, JSONObject offline, String nonce) throws IOException {
    try {
      JSONObject payload = RequestSigner.openSigned(config, offline);
      // Action, device id and, when given, nonce must all match the signed payload. A mismatch is
      // wrapped into offline_copy like any other failure.
      if (!action.equals(payload.getString("action")) || !Entitlement.deviceId.equals(payload.getString("device_id"))
          || (nonce != null && !nonce.equals(payload.getString("nonce")))) throw new SecurityException("offline_identity");
      return payload.getJSONObject("reply");
    } catch (Exception error) {
      throw new IOException("offline_copy", error);
    }
  }

  public File file(String action, JSONObject body) throws IOException {
    try {
      // Names the file by the SHA-256 hex of action, a newline and the body's JSON text. A null
      // body prints as null, so index with no body hashes the text index, a newline and null.
      return new File(dir, AudioCache.toHex(MessageDigest.getInstance("SHA-256")
          .digest((action + "\n" + body).getBytes(StandardCharsets.UTF_8))) + ".json");
    } catch (java.security.NoSuchAlgorithmException error) {
      throw new IOException(error);
    }
  }
}
