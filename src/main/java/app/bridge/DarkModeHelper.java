/*
 * Stops WebView from darkening page colors automatically, so the page keeps its own colors.
 */
package app.bridge;

import android.webkit.WebSettings;

public abstract class DarkModeHelper {
    public static void disableAlgorithmicDarkening(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }
}
