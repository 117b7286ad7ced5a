/*
 * Starts the app here: Robolectric stands in for the device and hosts MainActivity, with the
 * stand-in server running. Prints what the page receives. Run it with the README's start command.
 */
package standin;

import app.bridge.JsBridge;
import app.bridge.TestApp;

import ir.fenrirel.poetbooks.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.launch();
        System.out.println("page loaded: " + TestApp.web(activity).getLastLoadedUrl());
        JsBridge bridge = TestApp.bridge(activity);
        bridge.getConfig("config");
        System.out.println("page received: " + TestApp.page(activity, "receive(\"config\""));
        bridge.callApi("index", "index", "");
        System.out.println("page received: " + TestApp.page(activity, "receive(\"index\""));
    }
}
