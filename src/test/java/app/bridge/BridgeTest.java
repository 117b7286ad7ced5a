/*
 * Drives JsBridge and MainActivity and reads replies back from the WebView's evaluated JavaScript
 * through TestApp.page. It covers plain replies, purchase checkout, phone login and logout, back
 * handling and the audio file chooser.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void thePageGetsRepliesAndErrors() throws Exception {
        MainActivity activity = TestApp.launch();
        JsBridge bridge = TestApp.bridge(activity);
        bridge.getConfig("c1");
        assertTrue(TestApp.page(activity, "receive(\"c1\"").contains("\"store\":\"web\""));
        // An empty body with a refused action comes back as a null payload and the code action.
        bridge.callApi("c2", "session", "");
        assertTrue(TestApp.page(activity, "receive(\"c2\"").endsWith(",null,\"action\")"));
        bridge.callApi("c3", "fortune", "");
        assertTrue(TestApp.page(activity, "receive(\"c3\"").contains("\"verses\""));
        bridge.checkUpdates("c4");
        assertTrue(TestApp.page(activity, "receive(\"c4\"").contains("\"update_available\":true"));
        // The opened flag is only awaited; the started activity's data is then compared with the
        // store address.
        bridge.openStore("c5");
        TestApp.page(activity, "receive(\"c5\",{\"opened\":true}");
        assertEquals(Uri.parse("https://shop.example/poets/reader/"), shadowOf(activity).getNextStartedActivity().getData());
        bridge.vibrate(40);
        // The shadow vibrator records the 40 ms that was asked for.
        assertEquals(40, shadowOf(activity.vibrator).getMilliseconds());
    }

    @Test
    public void purchaseOpensOnlyTheShopsCheckout() throws Exception {
        MainActivity activity = TestApp.launch();
        JsBridge bridge = TestApp.bridge(activity);
        bridge.purchase("p1");
        TestApp.page(activity, "receive(\"p1\",{\"started\":true},null)");
        Uri checkout = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("shop.example", checkout.getHost());
        assertEquals("/poets/reader/checkout/", checkout.getPath());

        // Calling ResultCallback directly with action 4 and a checkout address on another host
        // yields connection and starts nothing.
        new ResultCallback(bridge, "p2", 4).deliverResult(null,
            new JSONObject().put("checkout_url", "https://elsewhere.example/poets/reader/checkout/"));
        TestApp.page(activity, "receive(\"p2\",null,\"connection\")");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void phoneLoginAndLogoutReachThePage() throws Exception {
        MainActivity activity = TestApp.launch();
        JsBridge bridge = TestApp.bridge(activity);
        bridge.phoneStart("a1", "{\"phone\":\"09120001234\"}");
        // The regex drops everything before the first brace and the trailing ,null), leaving the
        // payload object.
        String challenge = new JSONObject(TestApp.page(activity, "receive(\"a1\"").replaceAll("^[^{]*|,null\\)$", ""))
            .getString("challenge");
        bridge.phoneVerify("a2", new JSONObject().put("challenge", challenge).put("code", "x").toString());
        TestApp.page(activity, "receive(\"a2\",null,\"invalid_code\")");
        // The valid code is the second space-separated word of the test server's record for this
        // challenge.
        String code = TestApp.server.challenges.get(challenge).split(" ")[1];
        bridge.phoneVerify("a3", new JSONObject().put("challenge", challenge).put("code", code).toString());
        TestApp.page(activity, "receive(\"a3\",{");
        assertTrue(Entitlement.hasPhoneSession());
        bridge.restoreAccount("a4");
        assertTrue(TestApp.page(activity, "receive(\"a4\"").contains("\"kind\":\"trial\""));

        // Logging out pushes the access state through onAccess, whose object now reports logged_in
        // false.
        bridge.logout("a5");
        TestApp.page(activity, "onAccess({");
        assertTrue(TestApp.web(activity).getLastEvaluatedJavascript().contains("\"logged_in\":false"));
        assertFalse(Entitlement.hasPhoneSession());
    }

    @Test
    public void backStaysOnlyWhenThePageSaysTrue() throws Exception {
        MainActivity activity = TestApp.launch();
        // Back asks the page through JavaScript; the activity stays open when the callback gets
        // true and finishes on false.
        activity.onBackPressed();
        assertEquals("window.HafezApp?window.HafezApp.back():false", TestApp.web(activity).getLastEvaluatedJavascript());
        TestApp.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        TestApp.web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePickedAudioFileReachesThePage() throws Exception {
        MainActivity activity = TestApp.launch();
        Uri[][] picked = new Uri[1][];
        TestApp.web(activity).getWebChromeClient().onShowFileChooser(activity.webView, value -> picked[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", chooser.getType());
        Uri file = Uri.parse("content://media/audio/1");
        // The chooser's result, delivered with its request code, must hand the picked URI to the
        // page's file callback.
        activity.onActivityResult(4817, Activity.RESULT_OK, new Intent().setData(file));
        assertNotNull(picked[0]);
        assertEquals(file, picked[0][0]);
    }
}
