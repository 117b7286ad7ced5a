/*
 * Stand-in for the app's two HTTPS servers, run on this machine: the reader API (/v1/poet/...)
 * over the small made-up data set in data.json, and the access server (/v1/trial/..., /v1/account/...,
 * /v1/web/billing/...). It signs with the "sign" key of keys.p12 and serves TLS with its "tls"
 * certificate; trial-config.json holds the public key and the certificate's pin. It answers unpaid:
 * only a test's own call to markPaid grants a subscription. OTP codes are printed, as an SMS gateway
 * would send them.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    static final Path DIR = Path.of("stubs/standin");
    static final char[] PASSWORD = "standin".toCharArray();
    static StandInServer running;

    final HttpsServer server;
    final PrivateKey signKey;
    final PublicKey verifyKey;
    final JSONObject data;
    final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** Challenge id to "phone code": the codes the SMS gateway would have sent. */
    public final Map<String, String> challenges = new ConcurrentHashMap<>();
    final Map<String, String> phoneSessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    /** Starts the server on the port of trial-config.json's endpoint, once per process. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) running = new StandInServer();
        return running;
    }

    StandInServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("keys.p12").toFile())) { keys.load(in, PASSWORD); }
        signKey = (PrivateKey) keys.getKey("sign", PASSWORD);
        verifyKey = keys.getCertificate("sign").getPublicKey();
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", keys.getKey("tls", PASSWORD), PASSWORD, keys.getCertificateChain("tls"));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(tls, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        data = new JSONObject(Files.readString(DIR.resolve("data.json")));
        JSONObject config = new JSONObject(Files.readString(Path.of("src/main/assets/billing/trial-config.json")));
        URL endpoint = new URL(config.getString("endpoint"));
        server = HttpsServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] out;
            String type = "application/json";
            int status = 200;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/v1/poet/narration/file")) {
                    out = audio(findNarration(poetSession(request), request.getString("aud")));
                    type = "audio/mpeg";
                } else {
                    out = (path.startsWith("/v1/poet/") ? poet(path.substring(9), request) : access(path, request))
                        .toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Failure failure) {
                status = failure.status;
                out = ("{\"error\":" + JSONObject.quote(failure.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
            } catch (Exception error) {
                status = 400;
                out = "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /** A test's own call: from now on this device has paid for a subscription. */
    public void markPaid(String deviceId) { paid.add(deviceId); }

    public JSONObject sign(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signKey);
        signer.update(bytes);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return new JSONObject().put("payload", encoder.encodeToString(bytes)).put("signature", encoder.encodeToString(signer.sign()));
    }

    /** The payload of a token this server signed, or null. */
    JSONObject verified(JSONObject signed) throws Exception {
        if (signed == null) return null;
        Base64.Decoder decoder = Base64.getUrlDecoder();
        byte[] payload = decoder.decode(signed.getString("payload"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(verifyKey);
        verifier.update(payload);
        return verifier.verify(decoder.decode(signed.getString("signature")))
            ? new JSONObject(new String(payload, StandardCharsets.UTF_8)) : null;
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    JSONObject identity(JSONObject request) throws Exception {
        return new JSONObject().put("package", request.getString("package")).put("device_id", request.getString("device_id"))
            .put("nonce", request.getString("nonce")).put("server_time", now());
    }

    /** The device of a valid, unexpired poet session that names the requesting device. */
    String poetSession(JSONObject request) throws Exception {
        JSONObject session = verified(request.optJSONObject("session"));
        String device = request.getString("device_id");
        if (session == null || !"poet_session".equals(session.optString("kind"))
            || !device.equals(session.optString("device_id")) || session.getLong("expires_at") <= now()) {
            throw new Failure(401, "session_required");
        }
        return device;
    }

    JSONObject poet(String action, JSONObject request) throws Exception {
        if (action.equals("session")) {
            return sign(identity(request).put("kind", "poet_session").put("expires_at", now() + 900));
        }
        String device = poetSession(request);
        JSONObject reply = new JSONObject();
        switch (action) {
            case "state" -> reply.put("server_time", now()).put("subscribed", paid.contains(device))
                .put("collections", data.getJSONArray("collections").length());
            case "index" -> {
                JSONArray list = new JSONArray();
                for (JSONObject collection : each(data.getJSONArray("collections"))) {
                    list.put(new JSONObject().put("id", collection.getString("id")).put("title", collection.getString("title"))
                        .put("pages", collection.getJSONArray("pages").length()));
                }
                reply.put("collections", list);
            }
            case "pages" -> {
                JSONArray list = new JSONArray();
                for (JSONObject page : each(collection(request).getJSONArray("pages"))) {
                    list.put(new JSONObject().put("id", page.getString("id")).put("title", page.getString("title"))
                        .putOpt("narration", narration(page, request.optString("reader"))));
                }
                reply.put("collection", request.getString("collection")).put("pages", list);
            }
            case "page" -> {
                JSONObject page = page(request);
                reply.put("page", new JSONObject(page.toString()).putOpt("narration", narration(page, request.optString("reader"))));
            }
            case "poem" -> reply.put("poem", poems().stream().filter(poem -> poem.optString("id").equals(request.optString("poem")))
                .findFirst().orElseThrow(() -> new Failure(404, "not_found")));
            case "fortune" -> {
                java.util.List<JSONObject> poems = poems();
                reply.put("poem", poems.get(random.nextInt(poems.size())));
            }
            case "narration" -> {
                if (!paid.contains(device)) throw new Failure(403, "subscription_required");
                reply = request.has("aud") ? findNarration(device, request.getString("aud"))
                    : narration(page(request), request.getString("reader"));
                if (reply == null) throw new Failure(404, "voice_unavailable");
            }
            case "readers" -> {
                JSONArray list = new JSONArray();
                for (JSONObject narrator : each(data.getJSONArray("narrators"))) {
                    for (JSONObject page : each(collection(request).getJSONArray("pages"))) {
                        if (reads(page, narrator.getString("id"))) {
                            list.put(narrator);
                            break;
                        }
                    }
                }
                reply.put("readers", list);
            }
            case "narrators" -> reply.put("narrators", data.getJSONArray("narrators"));
            case "updates" -> reply.put("latest_version", data.getInt("latest_version"))
                .put("update_available", request.optInt("installed_version") < data.getInt("latest_version"));
            default -> throw new Failure(404, "unknown_action");
        }
        if (request.optBoolean("offline_cache")) {
            reply.put("_offline", sign(new JSONObject().put("action", action).put("device_id", device)
                .put("nonce", request.getString("nonce")).put("reply", new JSONObject(reply.toString()))));
        }
        return reply;
    }

    static Iterable<JSONObject> each(JSONArray array) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    JSONObject collection(JSONObject request) throws Exception {
        for (JSONObject collection : each(data.getJSONArray("collections"))) {
            if (collection.getString("id").equals(request.optString("collection"))) return collection;
        }
        throw new Failure(404, "not_found");
    }

    JSONObject page(JSONObject request) throws Exception {
        for (JSONObject page : each(collection(request).getJSONArray("pages"))) {
            if (page.getString("id").equals(request.optString("page"))) return page;
        }
        throw new Failure(404, "not_found");
    }

    java.util.List<JSONObject> poems() throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (JSONObject collection : each(data.getJSONArray("collections"))) {
            for (JSONObject page : each(collection.getJSONArray("pages"))) each(page.getJSONArray("poems")).forEach(list::add);
        }
        return list;
    }

    static boolean reads(JSONObject page, String reader) throws Exception {
        return page.getJSONArray("narrators").toString().contains('"' + reader + '"');
    }

    /** A page's reading by a narrator: aud, sha256 and length of its MP3, or null when it has none. */
    JSONObject narration(JSONObject page, String reader) throws Exception {
        if (!reads(page, reader)) return null;
        String key = "narration/" + reader + "/" + page.getString("id");
        byte[] audio = audio(key);
        return new JSONObject().put("aud", hex(key.getBytes(StandardCharsets.UTF_8))).put("sha256", hex(audio))
            .put("length", audio.length).put("page", page.getString("id")).put("reader", reader);
    }

    JSONObject findNarration(String device, String aud) throws Exception {
        if (!paid.contains(device)) throw new Failure(403, "subscription_required");
        for (JSONObject collection : each(data.getJSONArray("collections"))) {
            for (JSONObject page : each(collection.getJSONArray("pages"))) {
                for (int i = 0; i < page.getJSONArray("narrators").length(); i++) {
                    JSONObject narration = narration(page, page.getJSONArray("narrators").getString(i));
                    if (narration.getString("aud").equals(aud)) return narration;
                }
            }
        }
        throw new Failure(404, "voice_unavailable");
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono), four or more by the key. */
    static byte[] audio(JSONObject narration) throws Exception { return audio("narration/" + narration.getString("reader") + "/" + narration.getString("page")); }

    static byte[] audio(String key) {
        byte[] out = new byte[417 * (4 + Math.floorMod(key.hashCode(), 4))];
        for (int at = 0; at < out.length; at += 417) {
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) 0x90;
            out[at + 3] = (byte) 0xC4;
        }
        return out;
    }

    static String hex(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    JSONObject access(String path, JSONObject request) throws Exception {
        JSONObject reply = identity(request);
        long now = now();
        switch (path) {
            case "/v1/trial/restore", "/v1/account/restore" -> {
                if (path.startsWith("/v1/account/") && !phoneSessions.containsKey(request.optString("session"))) {
                    throw new Failure(401, "login_required");
                }
                if (paid.contains(request.getString("device_id"))) {
                    reply.put("kind", "subscription").put("status", "active").put("period_days", 30).put("sku", "02")
                        .put("started_at", now).put("expires_at", now + 30L * 86400L).put("verified_until", now + 60L);
                } else {
                    reply.put("kind", "trial").put("status", "expired").put("started_at", now).put("expires_at", now);
                }
            }
            case "/v1/web/billing/intent", "/v1/web/billing/restore-intent" -> {
                String intent = Long.toHexString(random.nextLong());
                reply.put("kind", path.endsWith("/restore-intent") ? "restore_intent" : "purchase_intent")
                    .put("payment_store", "web").put("period_days", 30).put("sku", "02")
                    .put("checkout_url", "https://shop.example/poets/reader/checkout/?intent=" + intent);
            }
            case "/v1/account/phone/start" -> {
                String phone = request.getString("phone");
                String code = String.format("%06d", random.nextInt(1_000_000));
                String challenge = Long.toHexString(random.nextLong());
                challenges.put(challenge, phone + " " + code);
                System.out.println("stand-in SMS to " + phone + ": code " + code);
                reply.put("kind", "otp_challenge").put("challenge", challenge);
            }
            case "/v1/account/phone/verify" -> {
                String expected = challenges.get(request.getString("challenge"));
                if (expected == null || !expected.endsWith(" " + request.getString("code"))) throw new Failure(400, "invalid_code");
                challenges.remove(request.getString("challenge"));
                phoneSession(reply, expected.substring(0, expected.indexOf(' ')));
            }
            case "/v1/account/contact/start" -> phoneSession(reply, request.getString("phone"));
            case "/v1/account/logout" -> {
                phoneSessions.remove(request.optString("session"));
                reply.put("kind", "phone_logout");
            }
            default -> throw new Failure(404, "not_found");
        }
        return sign(reply);
    }

    void phoneSession(JSONObject reply, String phone) throws Exception {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        phoneSessions.put(session, phone);
        reply.put("kind", "phone_session").put("session", session).put("expires_at", now() + 30L * 86400L)
            .put("phone_hint", phone.substring(0, Math.min(4, phone.length())) + "***" + phone.substring(Math.max(0, phone.length() - 2)));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server listening on " + running.server.getAddress());
    }
}
