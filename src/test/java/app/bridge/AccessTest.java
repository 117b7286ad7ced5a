/*
 * Checks access handling against the test server in TestApp: the refresh at launch, the signature,
 * device and nonce checks on grants, the change to a subscription once the server marks the device
 * paid, session renewal, and refusal of unlisted actions.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.fenrirel.poetbooks.MainActivity;

import java.security.SignatureException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    /**
     * Builds a trial grant for the given device and nonce that has already expired, with start,
     * expiry and server time all set to now in seconds.
     */
    static JSONObject trial(String deviceId, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        return new JSONObject().put("package", "ir.fenrirel.falparvin").put("device_id", deviceId).put("nonce", nonce)
            .put("kind", "trial").put("status", "expired").put("started_at", now).put("expires_at", now).put("server_time", now);
    }

    @Test
    public void launchRefreshesAccessAndReadsTheIndex() throws Exception {
        MainActivity activity = TestApp.launch();
        assertEquals("trial", Entitlement.getKind());
        assertFalse(Entitlement.isEntitled());
        assertTrue(Entitlement.getPrefs().getString("signed_grant", "").contains("signature"));
        assertEquals(2, activity.apiClient.callApi("index", null).getJSONArray("collections").length());
    }

    @Test
    public void grantsAreCheckedAndOnlyAPaidDeviceIsEntitled() throws Exception {
        TestApp.launch();
        JSONObject good = TestApp.server.sign(trial(Entitlement.deviceId, "n1"));
        assertEquals("trial", Entitlement.verifyEntitlement("n1", good).getString("kind"));
        // Keeps the first signature but swaps in the payload of a separately signed grant with a
        // later expiry, so the signature no longer covers the payload.
        JSONObject forged = new JSONObject(good.toString()).put("payload",
            TestApp.server.sign(trial(Entitlement.deviceId, "n1").put("expires_at", 9_999_999_999L)).getString("payload"));
        assertThrows(SignatureException.class, () -> Entitlement.verifyEntitlement("n1", forged));
        // Another device's grant, and on the next line the right grant under the wrong nonce, fail
        // with the same exception as a forged grant.
        assertThrows(SignatureException.class, () -> Entitlement.verifyEntitlement("n1", TestApp.server.sign(trial("other", "n1"))));
        assertThrows(SignatureException.class, () -> Entitlement.verifyEntitlement("n2", good));

        TestApp.server.markPaid(Entitlement.deviceId);
        Entitlement.request("/v1/trial/restore", null);
        assertTrue(Entitlement.isEntitled());
        assertEquals("subscription", Entitlement.getKind());
    }

    @Test
    public void anExpiredSessionIsRenewedAndUnknownActionsAreRefused() throws Exception {
        BillingApiClient client = TestApp.launch().apiClient;
        long now = System.currentTimeMillis() / 1000L;
        JSONObject expired = TestApp.server.sign(new JSONObject().put("kind", "poet_session")
            .put("device_id", Entitlement.deviceId).put("server_time", now - 900).put("expires_at", now));
        // The token's payload is already expired while sessionExpiry claims it never expires. The
        // successful index call and the changed token show the client renewed the session despite
        // its own expiry field.
        client.sessionToken = expired;
        client.sessionExpiry = Long.MAX_VALUE;
        assertEquals("ghazals", client.callApi("index", null).getJSONArray("collections").getJSONObject(0).getString("id"));
        assertNotEquals(expired, client.sessionToken);

        TestApp.network(false, false);
        // session is refused with the message action, here with the network turned off in TestApp.
        assertEquals("action", assertThrows(SecurityException.class, () -> client.callApi("session", null)).getMessage());
    }
}
