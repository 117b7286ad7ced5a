/*
 * Holds the process-wide entitlement state: a server-signed grant checked against a public key
 * from a bundled asset, plus a monotonic clock anchor used to estimate server time offline.
 * initialize restores any stored grant, then starts a background refresh and the StatusPoller
 * loop. request posts JSON with a fresh nonce to the configured HTTPS endpoint and verifies the
 * reply. It then stores a new grant, updates the phone session preferences, or checks a billing
 * intent, depending on the path. Grant and anchor fields are read and written under the class
 * lock, and listeners always run on the main thread.
 */
package app.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Entitlement {
  /**
   * Set once by initialize; being non-null also makes later initialize calls return at once.
   */
  public static Context appContext;
  /**
   * trialConfig supplies endpoint and public_key; grant is the decoded payload of the current
   * verified grant, or null when none is held.
   */
  public static JSONObject trialConfig, grant;
  /**
   * elapsedRealtime when the request for the current grant began, or -1 when there is no anchor.
   */
  public static long anchorElapsed = -1L;
  /**
   * elapsedRealtime when a grant reply was last accepted; StatusPoller uses it to re-check paid
   * grants every 30 seconds.
   */
  public static volatile long checkedElapsed = -1L;
  /**
   * Boot count at anchor time; elapsedRealtime restarts at boot, so an anchor from another boot is
   * rejected.
   */
  public static int anchorBoot = -1;
  /**
   * Hex SHA-256 of the package name and ANDROID_ID; while empty, startRefresh does nothing.
   */
  public static String deviceId = "";
  /**
   * True from startRefresh until RestoreTask finishes, so a second refresh is never queued
   * meanwhile.
   */
  public static volatile boolean refreshing;
  public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
  /**
   * A single thread, so refreshes and requestAsync calls run one at a time in submission order.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs once per process. If reading the config or the device id fails, startRefresh still
   * returns early. If only restoring the stored grant fails, grant is left null and the refresh
   * still runs.
   */
  public static synchronized void initialize(ContextWrapper context) {
    if (appContext != null) return;
    appContext = context.getApplicationContext();
    if (appContext == null) appContext = context;
    try {
      trialConfig = new JSONObject(readTrialConfig(context));
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId == null || androidId.isEmpty()) throw new SecurityException("Device identifier unavailable");
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest((context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
      deviceId = hex.toString();
      String stored = getPrefs().getString("signed_grant", "");
      long savedElapsed = getPrefs().getLong("anchor_elapsed", -1L);
      // The default of -3 differs from the -2 used for an unreadable BOOT_COUNT, and the saved
      // value must be non-negative, so a missing anchor never matches.
      int savedBoot = getPrefs().getInt("anchor_boot", -3);
      if (!stored.isEmpty()) {
        // A null nonce skips only the nonce comparison; the signature, package and device id are
        // still checked.
        JSONObject storedGrant = verifyEntitlement(null, new JSONObject(stored));
        // A stored grant's time anchor is only usable within the same boot.
        if ("owner".equals(storedGrant.optString("kind")) || (savedBoot >= 0
            && savedBoot == Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -2)
            && savedElapsed >= 0L && savedElapsed <= SystemClock.elapsedRealtime())) {
          // An owner grant is restored even after a reboot, because isOwner ignores server time;
          // getServerTimeMillis then returns Long.MAX_VALUE for it.
          grant = storedGrant;
          anchorElapsed = savedElapsed;
          anchorBoot = savedBoot;
          checkedElapsed = getPrefs().getLong("checked_elapsed", -1L);
        }
      }
    } catch (Exception error) {
      grant = null;
      Log.w("HafezAccess", "Restore failed: " + error.getClass().getSimpleName());
    }
    startRefresh();
    // StatusPoller reposts itself, so this single post starts the whole loop.
    mainHandler.postDelayed(new StatusPoller(), 1000L);
  }

  /**
   * A non-owner grant needs status active and an estimated server time before both expires_at and
   * verified_until, which are in seconds, hence the multiplication by 1000. For example,
   * expires_at 1000 passes at 999500 ms. An unusable anchor yields Long.MAX_VALUE, and the check
   * fails.
   */
  public static synchronized boolean isEntitled() {
    if (isOwner()) return true;
    return grant != null && "active".equals(grant.optString("status"))
        && getServerTimeMillis() < grant.optLong("expires_at") * 1000L
        && getServerTimeMillis() < grant.optLong("verified_until", grant.optLong("expires_at")) * 1000L;
  }

  public static synchronized boolean isOwner() {
    return grant != null && "owner".equals(grant.optString("kind")) && grant.optBoolean("unlimited")
        && "active".equals(grant.optString("status"));
  }

  public static synchronized String getKind() {
    return grant == null ? "trial" : grant.optString("kind", "trial");
  }

  /**
   * Needs both an unexpired wall-clock phone_expires and a non-empty token.
   */
  public static boolean hasPhoneSession() {
    return appContext != null && getPrefs().getLong("phone_expires", 0L) > System.currentTimeMillis()
        && !getPrefs().getString("phone_session", "").isEmpty();
  }

  public static JSONObject phoneSessionInfo() {
    JSONObject out = new JSONObject();
    try {
      out.put("logged_in", hasPhoneSession())
          .put("phone_hint", hasPhoneSession() ? getPrefs().getString("phone_hint", "") : "");
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Posting to the main looper keeps executor-thread callers from running listeners directly.
   */
  public static void notifyListeners() {
    for (Runnable listener : listeners) mainHandler.post(listener);
  }

  public static void requestAsync(final String path, final JSONObject extra, final ResultCallback callback) {
    executor.execute(new NarrationTask(path, extra, callback));
  }

  /**
   * Payload and signature are URL-safe Base64 without padding. The configured key is mapped to the
   * standard alphabet before decoding. Once RequestSigner.verify accepts the signature, the
   * payload must name this package and deviceId, and also expectedNonce when one is given. This
   * rejects replies issued for another device or another request.
   */
  public static JSONObject verifyGrant(String expectedNonce, JSONObject signed) throws
      InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
    byte[] payload = Base64.decode(signed.getString("payload"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    byte[] signature = Base64.decode(signed.getString("signature"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    byte[] publicKey = Base64.decode(trialConfig.getString("public_key").replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    if (!RequestSigner.verify(publicKey, payload, signature)) throw new SignatureException("Invalid grant");
    JSONObject decoded = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    if (!appContext.getPackageName().equals(decoded.getString("package"))
        || !deviceId.equals(decoded.getString("device_id"))
        || (expectedNonce != null && !expectedNonce.equals(decoded.getString("nonce")))) {
      throw new SignatureException("Grant identity mismatch");
    }
    return decoded;
  }

  /**
   * Every persisted grant, anchor and phone session value lives in this one private preferences
   * file.
   */
  public static SharedPreferences getPrefs() { return appContext.getSharedPreferences("avajo_entitlement", Context.MODE_PRIVATE); }

  public static String readTrialConfig(ContextWrapper context) throws IOException {
    try (InputStream stream = context.getAssets().open("billing/trial-config.json");
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[2048];
      int read;
      while ((read = stream.read(buffer)) != -1) out.write(buffer, 0, read);
      return out.toString("UTF-8");
    }
  }

  /**
   * Listeners are notified immediately so they can observe refreshing become true.
   */
  public static void startRefresh() {
    if (appContext == null || trialConfig == null || deviceId.isEmpty() || refreshing) return;
    refreshing = true;
    notifyListeners();
    executor.execute(new RestoreTask());
  }

  /** Server time estimated from the grant's monotonic anchor, or Long.MAX_VALUE when the anchor is unusable. */
  public static long getServerTimeMillis() {
    synchronized (Entitlement.class) {
      if (grant == null || anchorBoot != Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -2)
          || anchorElapsed < 0L || SystemClock.elapsedRealtime() < anchorElapsed) return Long.MAX_VALUE;
      // Example: server_time 1000 s, anchor at elapsed 5000 ms and now 8000 ms gives 1003000 ms.
      return grant.optLong("server_time") * 1000L + SystemClock.elapsedRealtime() - anchorElapsed;
    }
  }

  /**
   * Blocking network call, meant for the executor thread. The action path decides how the reply is
   * handled. Account paths other than .../restore and intent paths are verified as plain grants.
   * Every other path must pass verifyEntitlement, and its reply replaces the stored grant.
   */
  public static JSONObject request(String action, JSONObject extra) throws IOException, InvalidKeyException,
      NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
    if (action.equals("/v1/billing/intent")) action = "/v1/web/billing/intent";
    // Taken before sending, so the elapsed time counted from the anchor includes the round trip
    // and the estimated server time runs ahead of the server rather than behind it.
    long requestStartedAt = SystemClock.elapsedRealtime();
    byte[] nonceBytes = new byte[24];
    new SecureRandom().nextBytes(nonceBytes);
    String nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    URL url = new URL(trialConfig.getString("endpoint") + action);
    if (!"https".equals(url.getProtocol())) throw new SecurityException("HTTPS required");
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(18000);
    // Redirects are not followed, so a 3xx reply is handled as a non-200 failure.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try {
      JSONObject body = new JSONObject().put("package", appContext.getPackageName())
          .put("device_id", deviceId).put("nonce", nonce).put("account_policy", 1);
      if (hasPhoneSession()) body.put("session", getPrefs().getString("phone_session", ""));
      // Extra fields are merged after the base fields, so a key with the same name replaces the
      // base value.
      if (extra != null) for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
        String key = keys.next();
        body.put(key, extra.get(key));
      }
      // Must run before getOutputStream, because request headers cannot be set once the connection
      // is open.
      RequestSigner.configure(connection, trialConfig);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      // The JSON error field from the error stream becomes the exception reason. Reading stops
      // once 4096 bytes are held, and unreadable input leaves the reason as connection.
      // login_required also clears the stored session so hasPhoneSession turns false.
      if (connection.getResponseCode() != 200) {
        String reason = "connection";
        try (InputStream stream = connection.getErrorStream()) {
          if (stream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = stream.read(buffer)) != -1 && out.size() < 4096) out.write(buffer, 0, read);
            reason = new JSONObject(out.toString("UTF-8")).optString("error", "connection");
          }
        } catch (Exception ignored) {}
        if ("login_required".equals(reason)) getPrefs().edit().remove("phone_session").remove("phone_expires").apply();
        throw new EntitlementException(reason);
      }
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (InputStream stream = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        // The size check runs after each chunk, so anything over 24000 bytes fails after at most
        // one extra read.
        while ((read = stream.read(buffer)) != -1) {
          raw.write(buffer, 0, read);
          if (raw.size() > 24000) throw new IOException("Oversized response");
        }
      }
      JSONObject reply = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
      // /v1/account/restore is not treated as an account action, so its reply must be a full
      // entitlement and is stored as the grant.
      boolean account = action.startsWith("/v1/account/") && !action.endsWith("/restore");
      boolean intent = action.endsWith("/intent") || action.endsWith("/restore-intent");
      JSONObject verified = intent || account ? verifyGrant(nonce, reply) : verifyEntitlement(nonce, reply);
      if (account) {
        // Order matters: .../contact/start must be matched before the generic .../start rule. Any
        // account path that is neither start nor verify must reply with a logout.
        String expected = action.endsWith("/contact/start") ? "phone_session" : action.endsWith("/start") ? "otp_challenge"
            : action.endsWith("/verify") ? "phone_session" : "phone_logout";
        if (!expected.equals(verified.optString("kind"))) throw new SignatureException("Wrong account reply");
        if ("phone_session".equals(expected)) {
          String session = verified.getString("session");
          long serverNow = verified.getLong("server_time");
          long expiresAt = verified.getLong("expires_at");
          // The session's server-side lifetime must be positive and at most 31 days. The local
          // expiry adds that lifetime, capped at 30 days, to the device wall clock: 31 days left
          // stores now plus 30 days, and 2 days left stores now plus 2 days.
          if (!session.matches("[A-Za-z0-9_-]{40,64}") || expiresAt <= serverNow
              || expiresAt > serverNow + 31L * 86400L) throw new SignatureException("Wrong session expiry");
          getPrefs().edit().putString("phone_session", session)
              .putLong("phone_expires", System.currentTimeMillis() + Math.min(30L * 86400000L, (expiresAt - serverNow) * 1000L))
              .putString("phone_hint", verified.optString("phone_hint")).apply();
        } else if ("phone_logout".equals(expected)) {
          getPrefs().edit().remove("phone_session").remove("phone_expires").remove("phone_hint").apply();
        }
      }
      if (intent) {
        // An intent must be for the web store, carry the purchase or restore kind that matches the
        // path, and have a 30-day period and sku 02.
        if (!"web".equals(verified.optString("payment_store"))) throw new SignatureException("Wrong payment provider");
        String intentKind = action.endsWith("/restore-intent") ? "restore_intent" : "purchase_intent";
        if (!intentKind.equals(verified.getString("kind")) || verified.getInt("period_days") != 30
            || !"02".equals(verified.getString("sku"))) throw new SignatureException("Invalid billing intent");
      } else if (!account) synchronized (Entitlement.class) {
        grant = verified;
        anchorElapsed = requestStartedAt;
        checkedElapsed = SystemClock.elapsedRealtime();
        anchorBoot = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -2);
        getPrefs().edit().putString("signed_grant", reply.toString()).putLong("anchor_elapsed", anchorElapsed)
            .putInt("anchor_boot", anchorBoot).putLong("checked_elapsed", checkedElapsed).apply();
      }
      return verified;
    } finally {
      // Runs on success and after every exception.
      connection.disconnect();
    }
  }

  /**
   * Adds kind and time rules on top of verifyGrant; all times are epoch seconds. An owner grant
   * needs version 3, unlimited, status active, zero expiry, zero verified_until and zero
   * period_days. Every other kind needs started_at no later than server_time or expires_at, and
   * verified_until no later than expires_at.
   */
  public static JSONObject verifyEntitlement(String expectedNonce, JSONObject signed) throws
      InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
    JSONObject decoded = verifyGrant(expectedNonce, signed);
    long startedAt = decoded.getLong("started_at");
    long expiresAt = decoded.getLong("expires_at");
    long serverTime = decoded.getLong("server_time");
    long verifiedUntil = decoded.optLong("verified_until", expiresAt);
    String kind = decoded.getString("kind");
    if ("owner".equals(kind)) {
      if (decoded.optInt("version") != 3 || !decoded.optBoolean("unlimited") || !"active".equals(decoded.optString("status"))
          || expiresAt != 0L || verifiedUntil != 0L || decoded.optInt("period_days", -1) != 0
          || startedAt < 0L || serverTime < startedAt) throw new SignatureException("Invalid owner grant");
    } else {
      if (startedAt < 0L || expiresAt < startedAt || verifiedUntil > expiresAt || serverTime < 0L || startedAt > serverTime) {
        throw new SignatureException("Invalid grant times");
      }
      // A trial is accepted only when expires_at equals started_at.
      if ("trial".equals(kind)) {
        if (expiresAt - startedAt > 0L) throw new SignatureException("Invalid trial duration");
      } else if ("subscription".equals(kind)) {
        // verified_until may lie at most 60 seconds past server_time. For example, server_time
        // 1000 allows 1060, so isEntitled fails about a minute after the reply unless a 30-second
        // re-check renews it.
        if (decoded.optInt("period_days") != 30 || !"02".equals(decoded.optString("sku")) || expiresAt > serverTime + 31L * 86400L
            || verifiedUntil > serverTime + 60L) throw new SignatureException("Invalid subscription");
      } else if ("gift".equals(kind)) {
        // A gift spans at most 30 days from started_at and has the same 60-second verification
        // window.
        if (decoded.optInt("period_days") != 30 || expiresAt - startedAt > 30L * 86400L || verifiedUntil > serverTime + 60L) {
          throw new SignatureException("Invalid gift");
        }
      } else throw new SignatureException("Unknown entitlement");
    }
    return decoded;
  }
}
