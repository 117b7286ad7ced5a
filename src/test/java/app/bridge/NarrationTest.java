/*
 * Tests narration audio for a paid device. The page asks for an MP3 by its aud id through the
 * WebView and gets bytes whose length and SHA-256 match the listing. A second request is answered
 * from the on-disk cache without rewriting the file. A checksum mismatch must raise audio_checksum
 * and leave no cached file, and a fresh unpaid device gets 403 for the same URL.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.webkit.WebResourceResponse;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NarrationTest {
    /**
     * Asks the API for the ghazals pages read by narrator_a and returns the narration object (aud,
     * sha256, length) of the first page, so that page must have a narration.
     */
    static JSONObject firstNarration(MainActivity activity) throws Exception {
        return activity.apiClient.callApi("pages", new JSONObject().put("collection", "ghazals").put("reader", "narrator_a"))
            .getJSONArray("pages").getJSONObject(0).getJSONObject("narration");
    }

    @Test
    public void thePageHearsANarrationFetchedThenCached() throws Exception {
        MainActivity activity = TestApp.launch();
        // Entitlement.deviceId is the id the launched app sends, so marking it paid lets the
        // server release this device's audio.
        TestApp.server.markPaid(Entitlement.deviceId);
        JSONObject narration = firstNarration(activity);
        String url = "https://appassets.androidplatform.net/poetbook/audio/" + narration.getString("aud") + ".mp3";
        WebResourceResponse response = TestApp.get(activity, url);
        assertEquals(200, response.getStatusCode());
        assertEquals("audio/mpeg", response.getMimeType());
        byte[] audio = response.getData().readAllBytes();
        assertEquals(narration.getLong("length"), audio.length);
        assertEquals(narration.getString("sha256"), AudioCache.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(audio)));

        File cached = new File(activity.narrationManager.cache.cacheDir, narration.getString("aud") + ".mp3");
        // The cached file is backdated, and the second request must leave that time unchanged,
        // which shows the bytes were read from the cache and not downloaded and written again.
        cached.setLastModified(1_000_000_000_000L);
        assertArrayEquals(audio, TestApp.get(activity, url).getData().readAllBytes());
        assertEquals(1_000_000_000_000L, cached.lastModified());
    }

    @Test
    public void wrongBytesAreNotKeptAndUnpaidIsRefused() throws Exception {
        MainActivity activity = TestApp.launch();
        TestApp.server.markPaid(Entitlement.deviceId);
        // Only the expected sha256 is replaced, so the downloaded bytes no longer match it and the
        // fetch has to fail before anything is stored.
        JSONObject narration = firstNarration(activity).put("sha256", "0".repeat(64));
        assertEquals("audio_checksum", assertThrows(IOException.class,
            () -> NarrationManager.fetch(activity.apiClient, activity.narrationManager.cache, narration)).getMessage());
        assertFalse(new File(activity.narrationManager.cache.cacheDir, narration.getString("aud") + ".mp3").exists());

        // A new launch brings a new device id that was never marked paid, so the same aud URL is
        // refused with 403.
        MainActivity unpaid = TestApp.launch();
        assertEquals(403, TestApp.get(unpaid, "https://appassets.androidplatform.net/poetbook/audio/"
            + narration.getString("aud") + ".mp3").getStatusCode());
    }
}
