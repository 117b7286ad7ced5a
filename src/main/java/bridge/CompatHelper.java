/*
 * Gathers calls that need API 29 or later: turning off forced dark mode for the root view, the
 * WebView and its settings, and starting the download service in the foreground.
 */
package bridge;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** API 29+ calls: the page keeps its own colours, and the download service's foreground start. */
public abstract class CompatHelper {
    public static void setupLayoutInsets(View root) {
        root.setForceDarkAllowed(false);
    }

    public static void setupWebView(WebView webView) {
        webView.setForceDarkAllowed(false);
    }

    @SuppressWarnings("deprecation")
    public static void configureSettings(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }

    /** Uses id 5927, the id publishProgress notifies, with the data-sync type. */
    public static void promoteToForeground(Service service, Notification notification) {
        // The three-argument startForeground exists from API 29; DownloadTest reads progress from
        // notification 5927.
        service.startForeground(5927, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
