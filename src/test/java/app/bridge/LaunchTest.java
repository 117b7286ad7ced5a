/*
 * Launches the activity and checks what its WebView will serve. The start page and its script come
 * back with their MIME types. Other asset folders, other hosts and a path that climbs out with ..
 * all get an empty 403. The test also checks that the WebView client takes over every navigation
 * and that the chrome client denies a page's request for audio capture.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;

import ir.fenrirel.poetbooks.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsThePageAndServesOnlyItsFiles() throws Exception {
        MainActivity activity = TestApp.launch();
        assertEquals("https://appassets.androidplatform.net/poetbook/index.html", TestApp.web(activity).getLastLoadedUrl());

        WebResourceResponse page = TestApp.get(activity, "https://appassets.androidplatform.net/poetbook/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("app.js"));
        assertEquals("application/javascript", TestApp.get(activity, "https://appassets.androidplatform.net/poetbook/app.js").getMimeType());

        // Each refused URL tries a different way out: a sibling folder on the same host, the same
        // path on a foreign host, and a dot-dot segment that would resolve into the billing
        // folder.
        for (String refused : new String[] {
            "https://appassets.androidplatform.net/billing/trial-config.json",
            "https://elsewhere.example/poetbook/index.html",
            "https://appassets.androidplatform.net/poetbook/../billing/trial-config.json"}) {
            WebResourceResponse response = TestApp.get(activity, refused);
            assertEquals(refused, 403, response.getStatusCode());
            // available() of zero means the 403 has an empty body, so no byte of the refused file
            // is returned.
            assertEquals(0, response.getData().available());
        }
        // Even with a null request the client answers true, which keeps the WebView on the page it
        // loaded.
        assertTrue(TestApp.web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, (android.webkit.WebResourceRequest) null));
        boolean[] denied = {false};
        TestApp.web(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            // grant throws so that the test fails if the client ever allows the microphone, even
            // for the app's own origin.
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }
}
