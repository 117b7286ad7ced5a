/*
 * Checks the signed offline copies that BillingApiClient keeps of API replies. A page read online
 * gives the same answer once the network is gone. A page never read fails with connection, and so
 * does a copy whose payload was edited after signing. A narration copy is ignored while the server
 * is reachable and refuses the subscription, but it is used once the network is gone.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Test
    public void aPageReadOnlineIsReadAgainWithTheNetworkGone() throws Exception {
        BillingApiClient client = TestApp.launch().apiClient;
        JSONObject body = new JSONObject().put("collection", "ghazals").put("page", "ghazals-2");
        JSONObject online = client.callApi("page", body);
        assertEquals("g2", online.getJSONObject("page").getJSONArray("poems").getJSONObject(0).getString("id"));

        // Passing false as connected removes the internet capability from the active network, so
        // the client can no longer reach the server.
        TestApp.network(false, false);
        assertEquals(online.toString(), client.callApi("page", body).toString());
        assertEquals("connection", assertThrows(IOException.class,
            () -> client.callApi("page", new JSONObject().put("collection", "ghazals").put("page", "ghazals-1"))).getMessage());

        File copy = client.offlineCache.file("page", body);
        JSONObject signed = new JSONObject(Files.readString(copy.toPath()));
        // The payload is URL-safe Base64 without padding. Swapping g2 for g9 and encoding it again
        // keeps the old signature, which no longer matches the payload.
        String payload = new String(Base64.getUrlDecoder().decode(signed.getString("payload")), "UTF-8").replace("g2", "g9");
        signed.put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes("UTF-8")));
        Files.writeString(copy.toPath(), signed.toString());
        assertEquals("connection", assertThrows(IOException.class, () -> client.callApi("page", body)).getMessage());
    }

    @Test
    public void aRefusedSubscriptionUsesNoCopy() throws Exception {
        BillingApiClient client = TestApp.launch().apiClient;
        JSONObject body = new JSONObject().put("collection", "ghazals").put("page", "ghazals-1").put("reader", "narrator_a");
        // The copy is signed with the server's own key and carries the nonce n1 that is also
        // passed to saveOffline, yet the online subscription_required answer still takes
        // precedence over it.
        client.offlineCache.saveOffline("narration", body, TestApp.server.sign(new JSONObject().put("action", "narration")
            .put("device_id", Entitlement.deviceId).put("nonce", "n1").put("reply", new JSONObject().put("aud", "a"))), "n1");
        assertEquals("subscription_required",
            assertThrows(IOException.class, () -> client.callApi("narration", body)).getMessage());
        TestApp.network(false, false);
        assertEquals("a", client.callApi("narration", body).getString("aud"));
    }
}
