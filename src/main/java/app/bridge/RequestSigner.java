/*
 * Gathers the cryptographic checks the bridge uses. Signed objects carry a base64url payload and
 * signature, and openSigned verifies the raw payload bytes with the EC key from the given config
 * before parsing them. configure replaces an HTTPS connection's trust check with a comparison
 * against a pinned certificate hash. loadSigned and isTrustedApp apply these checks to bundled
 * assets and to the installed package's signing certificates.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signature checks for the servers' replies (SHA256withECDSA with the config's "public_key"), the
 * pinned HTTPS connection to the configured endpoint, and the app's own signing-certificate check.
 */
public abstract class RequestSigner {
  /**
   * publicKey is an X.509 SubjectPublicKeyInfo encoding, and signature is the DER form that Java's
   * SHA256withECDSA expects. A false result means a well-formed but wrong signature, while a
   * malformed key or signature encoding raises an exception.
   */
  public static boolean verify(byte[] publicKey, byte[] payload, byte[] signature)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
    verifier.update(payload);
    return verifier.verify(signature);
  }

  /** The verified payload of a signed {"payload", "signature"} object, checked with the config's key. */
  public static JSONObject openSigned(JSONObject config, JSONObject signed) throws JSONException,
      InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    byte[] payload = Base64.decode(signed.getString("payload"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    byte[] signature = Base64.decode(signed.getString("signature"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    // The config stores its key in the URL-safe alphabet; mapping - and _ back lets the standard
    // decoder read it.
    byte[] publicKey = Base64.decode(config.getString("public_key").replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    // Verification comes before parsing, so the returned JSON is exactly the bytes that were
    // signed, whatever their key order.
    if (!verify(publicKey, payload, signature)) throw new SignatureException("signature");
    return new JSONObject(new String(payload, StandardCharsets.UTF_8));
  }

  /** Trusts only the server certificate whose SHA-256 is the config's "tls_pin". */
  public static void configure(HttpsURLConnection connection, final JSONObject config) throws IOException {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered, and checkClientTrusted refuses
      // outright because this context only makes outgoing connections.
      context.init(null, new TrustManager[] {new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          throw new CertificateException("client");
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          try {
            // Only chain[0], the server's own certificate, is hashed over its DER encoding. Its
            // hex must equal tls_pin exactly, so the pin has to be written in toHex's format.
            if (chain.length == 0 || !config.getString("tls_pin").equals(
                AudioCache.toHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())))) {
              throw new CertificateException("pin");
            }
          } catch (JSONException | NoSuchAlgorithmException error) {
            throw new CertificateException(error);
          }
        }

        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      connection.setSSLSocketFactory(context.getSocketFactory());
    } catch (Exception error) {
      throw new IOException("connection", error);
    }
  }

  /** The signed asset billing/collections.json: the audio collections that may be downloaded. */
  public static JSONObject loadSigned(Context context) throws IOException, JSONException {
    try (InputStream config = context.getAssets().open("billing/trial-config.json");
         InputStream list = context.getAssets().open("billing/collections.json")) {
      // The key comes from the bundled trial-config.json rather than Entitlement.trialConfig. A
      // bad signature becomes IOException collections, while bad JSON leaves as JSONException.
      return openSigned(new JSONObject(BillingApiClient.readStream(config, 16 * 1024)),
          new JSONObject(BillingApiClient.readStream(list, 64 * 1024)));
    } catch (java.security.GeneralSecurityException error) {
      throw new IOException("collections", error);
    }
  }

  /** True only when a signing certificate of this package has the config's "app_cert_sha256". */
  public static boolean isTrustedApp(Context context) {
    try {
      Signature[] signers = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      // One matching signer is enough; a missing config or key throws inside the try and counts as
      // untrusted.
      if (signers != null) for (Signature signer : signers) {
        if (Entitlement.trialConfig.getString("app_cert_sha256").equals(
            AudioCache.toHex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())))) return true;
      }
    } catch (Exception error) {
      // No package info or config: not trusted.
    }
    return false;
  }
}
