/*
 * Sends signed JSON POST requests to the endpoint named in the bundled billing config and falls
 * back to NetworkUtil's offline cache. callApi checks the action against a fixed list, answers
 * from the cache when no network is available, and otherwise calls requestWithSession.
 * requestWithSession obtains or renews a session token and then calls postRequest. postRequest
 * adds package, device id and a fresh nonce, verifies the signed payload returned for "session",
 * and caches any "_offline" section. fetchNarrationFile makes a similar request for an MP3 stream
 * and returns the still-open connection. sessionToken and sessionExpiry are shared state, and
 * because callApi is synchronized, calls made through it change them one at a time.
 */
package app.bridge;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingApiClient {
    /**
     * The client treats a session as valid for 14 minutes, while postRequest requires the server
     * to grant exactly 15, so renewal happens about a minute before server expiry.
     */
    private static final long SESSION_TTL_MS = 14L * 60L * 1_000L;
    public final JSONObject config;
    public final Context appContext;
    public final NetworkUtil offlineCache;
    /**
     * Null until the first session request. After that it holds the whole verified response JSON,
     * which is sent back as the "session" field.
     */
    public JSONObject sessionToken;
    /**
     * Measured on the elapsedRealtime clock, so changes to the wall clock do not affect it.
     */
    public long sessionExpiry;

    public BillingApiClient(Context context)
            throws IOException, JSONException {
        appContext = context.getApplicationContext();
        try (InputStream input = context.getAssets().open(
                "billing/trial-config.json")) {
            // The config may be at most 16 KiB; readStream throws "response_size" beyond that.
            config = new JSONObject(readStream(input, 16 * 1024));
        }
        offlineCache = new NetworkUtil(context, config);
    }

    public final synchronized JSONObject callApi(String action, JSONObject body)
            throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        // An action outside this list throws SecurityException before any network or cache access.
        if (!Arrays.asList("state", "index", "page", "pages", "poem",
                "fortune", "narration", "readers", "narrators", "updates")
                .contains(action)) {
            throw new SecurityException("action");
        }
        // With no network, the cached answer is returned directly, and any failure from
        // offlineResponse reaches the caller.
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            return offlineCache.offlineResponse(action,
                    body == null ? new JSONObject() : body);
        }
        try {
            return requestWithSession(action, body);
        } catch (IOException error) {
            // These server errors are rethrown unchanged. Other IOExceptions, such as timeouts or
            // "connection", fall back to the cache. If the cache also fails, the original network
            // error is rethrown, not the cache's.
            if (Arrays.asList("subscription_required", "request_conflict",
                    "invalid_request").contains(error.getMessage())) throw error;
            try {
                return offlineCache.offlineResponse(action,
                        body == null ? new JSONObject() : body);
            } catch (Exception ignored) {
                throw error;
            }
        }
    }

    public final JSONObject requestWithSession(String action, JSONObject body)
            throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        long now = SystemClock.elapsedRealtime();
        // The expiry is stamped after the session request returns, so the time spent on that
        // request is not counted against the 14 minutes.
        if (sessionToken == null || now >= sessionExpiry) {
            sessionToken = postRequest("session", null);
            sessionExpiry = SystemClock.elapsedRealtime()
                    + SESSION_TTL_MS;
        }
        try {
            return postRequest(action, body);
        } catch (IOException error) {
            // Only "session_required" triggers exactly one retry with a fresh session; if the
            // retry fails, its error propagates.
            if (!"session_required".equals(error.getMessage())) throw error;
            sessionToken = postRequest("session", null);
            sessionExpiry = SystemClock.elapsedRealtime()
                    + SESSION_TTL_MS;
            return postRequest(action, body);
        }
    }

    public final JSONObject postRequest(String action, JSONObject body)
            throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
        byte[] nonceBytes = new byte[24];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE
                | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject request = new JSONObject()
                .put("package", "com.example.poetreader")
                .put("device_id", Entitlement.deviceId)
                .put("nonce", nonce);
        if (body != null) {
            for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                String key = keys.next();
                // Callers may not supply the identity fields or the session. Such keys throw
                // instead of being silently overwritten.
                if (key.equals("package") || key.equals("device_id")
                        || key.equals("nonce") || key.equals("session")) {
                    throw new SecurityException();
                }
                request.put(key, body.get(key));
            }
        }
        // The session request itself carries no token. Every other action sends whatever
        // requestWithSession last stored.
        if (!action.equals("session")) request.put("session", sessionToken);
        // These actions ask the server for an "_offline" section, which is saved below; other
        // actions never save a cache entry here.
        boolean offlineReadable = Arrays.asList("state", "index", "page", "pages",
                "poem", "narration").contains(action);
        if (offlineReadable) request.put("offline_cache", true);
        URL url = new URL(config.getString("endpoint") + "/v1/poet/" + action);
        // Any endpoint that is not https is refused, which also keeps the HttpsURLConnection cast
        // below valid.
        if (!"https".equals(url.getProtocol())) throw new SecurityException();
        HttpsURLConnection connection =
                (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        // Redirects are not followed, so a 3xx reply counts as a non-200 error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            // Signing setup runs before the body is written, because request properties cannot
            // change once the output stream has been opened.
            RequestSigner.configure(connection, config);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 reply throws IOException whose message is the server's "error" field. The
            // message is "connection" when there is no body or no such field. callApi and
            // requestWithSession branch on these messages.
            if (connection.getResponseCode() != 200) {
                String error = "connection";
                try (InputStream input = connection.getErrorStream()) {
                    if (input != null) {
                        error = new JSONObject(readStream(input, 4096))
                                .optString("error", "connection");
                    }
                }
                throw new IOException(error);
            }
            JSONObject response;
            try (InputStream input = connection.getInputStream()) {
                response = new JSONObject(readStream(input, 1024 * 1024));
            }
            if (action.equals("session")) {
                byte[] payload = Base64.decode(response.getString("payload"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                byte[] sig = Base64.decode(response.getString("signature"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                // The key may be URL-safe Base64; mapping '-' and '_' back to '+' and '/' lets the
                // standard decoder read it.
                byte[] publicKey = Base64.decode(config.getString("public_key")
                        .replace('-', '+').replace('_', '/'), Base64.DEFAULT);
                if (!RequestSigner.verify(publicKey, payload, sig))
                    throw new SecurityException("signature");
                JSONObject token = new JSONObject(new String(payload,
                        StandardCharsets.UTF_8));
                // The verified token must name this package and device, echo this request's nonce,
                // have kind poet_session, and have a lifetime of exactly 900 seconds (15 * 60).
                // Any mismatch throws "identity".
                if (!"com.example.poetreader".equals(token.getString("package"))
                        || !Entitlement.deviceId.equals(token.getString("device_id"))
                        || !nonce.equals(token.getString("nonce"))
                        || !"poet_session".equals(token.getString("kind"))
                        || token.getLong("expires_at") - token.getLong("server_time")
                        != 15 * 60) throw new SecurityException("identity");
            }
            if (offlineReadable && response.has("_offline")) {
                JSONObject offline = response.getJSONObject("_offline");
                try {
                    // The cache entry is keyed by the caller's original body together with this
                    // request's nonce. A failed write does not fail the request.
                    offlineCache.saveOffline(action, body == null
                            ? new JSONObject() : body, offline, nonce);
                } catch (IOException ignored) {
                    // Cache write failures are ignored.
                }
                // The "_offline" section is removed so callers see only the normal response.
                response.remove("_offline");
            }
            return response;
        } finally {
            // Runs on success and on every exception, so the connection is always released here.
            connection.disconnect();
        }
    }

    public final AudioResponse fetchNarrationFile(JSONObject body) throws IOException,
            NoSuchAlgorithmException, JSONException {
        // The body is copied through its string form, so the fields added below do not change the
        // caller's object. Unlike postRequest, same-named keys in the body are overwritten instead
        // of rejected.
        JSONObject request = new JSONObject(body.toString());
        request.put("package", "com.example.poetreader")
                .put("device_id", Entitlement.deviceId);
        byte[] nonceBytes = new byte[24];
        new SecureRandom().nextBytes(nonceBytes);
        // Sends the current sessionToken as it stands, without checking its expiry.
        request.put("nonce", Base64.encodeToString(nonceBytes, Base64.URL_SAFE
                | Base64.NO_WRAP | Base64.NO_PADDING)).put("session", sessionToken);
        URL url = new URL(config.getString("endpoint")
                + "/v1/poet/narration/file");
        if (!"https".equals(url.getProtocol())) throw new SecurityException();
        HttpsURLConnection connection =
                (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            RequestSigner.configure(connection, config);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                String error = "voice_unavailable";
                try (InputStream input = connection.getErrorStream()) {
                    if (input != null) error = new JSONObject(readStream(input, 4096))
                            .optString("error", "voice_unavailable");
                }
                throw new IOException(error);
            }
            String type = connection.getContentType();
            // Only a content type starting with audio/mpeg is accepted; anything else, including a
            // missing type, counts as "voice_unavailable".
            if (type == null || !type.startsWith("audio/mpeg"))
                throw new IOException("voice_unavailable");
            // On success the connection is not disconnected; it is handed to AudioResponse
            // together with its input stream.
            return new AudioResponse(connection.getInputStream(), connection);
        } catch (Exception error) { connection.disconnect(); throw error; }
    }

    /**
     * Reads until end of stream and checks the total after each chunk of up to 4096 bytes,
     * throwing "response_size" once the limit is passed. For example, with a limit of 4096, a
     * 5000-byte body throws after the second read.
     */
    public static String readStream(InputStream input, int limit)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
            if (bytes.size() > limit) throw new IOException("response_size");
        }
        return bytes.toString("UTF-8");
    }
}
