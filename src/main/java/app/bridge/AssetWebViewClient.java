/*
 * Serves the WebView's page resources from inside the app instead of the network.
 * shouldInterceptRequest accepts only https requests to one fixed host with no explicit port, and
 * only paths under /poetbook/ that contain no ".." or backslash. Audio paths are read through the
 * activity's narrationManager and all other paths from the APK assets. Each served response gets a
 * MIME type chosen from the file extension, plus no-store, nosniff and a restrictive
 * Content-Security-Policy, while any rejection or failure becomes an empty 403. Navigation away
 * from the page is always blocked, and TLS certificate errors always cancel the load.
 */
package app.bridge;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
        Uri uri = request.getUrl();
        try {
            // getPort() returns -1 only when the URL names no port, so any explicit port, even
            // 443, is rejected here. Throwing IOException sends the request into the shared 403
            // branch below.
            if (!"https".equals(uri.getScheme())
                    || !"appassets.androidplatform.net".equals(uri.getHost())
                    || uri.getPort() != -1) throw new IOException();
            String path = uri.getPath();
            // Rejecting ".." anywhere and any backslash keeps lookups inside the /poetbook/
            // subtree; for example, "/poetbook/../x" fails here.
            if (path == null || !path.startsWith("/poetbook/")
                    || path.contains("..") || path.contains("\\")) {
                throw new IOException();
            }
            // Audio is read through narrationManager. Other files are read from APK assets, whose names
            // have no leading slash.
            InputStream stream = path.startsWith("/poetbook/audio/")
                    ? activity.narrationManager.openAudio(path)
                    : activity.getAssets().open(path.substring(1));
            // Takes the text after the last dot and lowercases it, so "/poetbook/Index.HTML" gives
            // "html". With no dot, lastIndexOf returns -1, the whole path is used, and the switch
            // falls to octet-stream.
            String extension = path.substring(path.lastIndexOf('.') + 1)
                    .toLowerCase(Locale.ROOT);
            String type = switch (extension) {
                case "html" -> "text/html";
                case "css" -> "text/css";
                case "js" -> "application/javascript";
                case "json" -> "application/json";
                case "png" -> "image/png";
                case "webp" -> "image/webp";
                case "svg" -> "image/svg+xml";
                case "ttf" -> "font/ttf";
                case "mp3" -> "audio/mpeg";
                case "ogg" -> "audio/ogg";
                case "wav" -> "audio/wav";
                default -> "application/octet-stream";
            };
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Security-Policy", "default-src 'none'; "
                    + "script-src 'self'; style-src 'self' 'unsafe-inline'; "
                    + "img-src 'self' blob: data:; font-src 'self'; "
                    + "media-src 'self' blob:; connect-src 'self'; "
                    + "frame-src 'none'; object-src 'none'; base-uri 'none'; "
                    + "form-action 'none'");
            // Audio is binary, so it gets a null charset; every other type is declared UTF-8.
            return new WebResourceResponse(type, type.startsWith("audio/")
                    ? null : "UTF-8", 200, "OK", headers, stream);
        } catch (Exception error) {
            // Any exception, whether from a rejected request or a missing asset, yields this empty
            // 403 with caching disabled.
            return new WebResourceResponse("text/plain", "UTF-8", 403,
                    "Forbidden", Collections.singletonMap("Cache-Control",
                    "no-store"), new ByteArrayInputStream(new byte[0]));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
            WebResourceRequest request) {
        // Returning true cancels every navigation, so the page can never load another document
        // through a link or a redirect.
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // Any certificate error cancels the load instead of proceeding.
        handler.cancel();
    }
}
