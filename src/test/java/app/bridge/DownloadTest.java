/*
 * Runs AudioDownloadService end to end through the bridge. It covers a complete download whose
 * file is then served to the page, request validation, a Wi-Fi-only refusal, and pausing,
 * including how a stale running status is read back.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import ir.fenrirel.poetbooks.AudioDownloadService;
import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Two collections, one reader and wifi_only set, so every run here goes through the network
     * check.
     */
    static final String REQUEST = "{\"collections\":[\"ghazals\",\"quatrains\"],\"reader\":\"narrator_b\",\"wifi_only\":true}";

    /** The service Robolectric builds from the intent that the activity started, once running. */
    static ServiceController<AudioDownloadService> startService(MainActivity activity) throws Exception {
        // The bridge must answer started before the service intent it queued is built and given
        // one start command.
        TestApp.bridge(activity).startDownload("d1", REQUEST);
        TestApp.page(activity, "receive(\"d1\",{\"started\":true},null)");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(AudioDownloadService.class, intent).create().startCommand(0, 1);
    }

    static JSONObject finished(MainActivity activity) throws Exception {
        // Waits for the worker to clear downloadRunning, which it does only after publishing its
        // final progress.
        TestApp.until(() -> !AudioDownloadService.downloadRunning.get());
        return AudioDownloadService.getProgress(activity);
    }

    @Test
    public void aDownloadRunsToCompleteAndItsFilesPlay() throws Exception {
        MainActivity activity = TestApp.launch();
        TestApp.server.markPaid(Entitlement.deviceId);
        startService(activity);
        JSONObject progress = finished(activity);
        assertEquals("complete", progress.getString("status"));
        // Five pages across both collections, two of them without narration: done counts only
        // fetched files, while total also includes the missing ones.
        assertEquals(5, progress.getInt("total"));
        assertEquals(3, progress.getInt("done"));
        assertEquals(2, progress.getInt("missing"));
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(5927);
        // The notification shows 5 of 5, so its progress counts missing pages as well as fetched
        // ones.
        assertEquals(5, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(5, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        JSONObject narration = activity.apiClient.callApi("pages", new JSONObject().put("collection", "quatrains")
            .put("reader", "narrator_b")).getJSONArray("pages").getJSONObject(0).getJSONObject("narration");
        // The fetched file is then served from the cache at the page's audio path with status 200.
        assertEquals(200, TestApp.get(activity, "https://appassets.androidplatform.net/poetbook/audio/"
            + narration.getString("aud") + ".mp3").getStatusCode());
    }

    @Test
    public void startDownloadRefusesBadRequests() throws Exception {
        MainActivity activity = TestApp.launch();
        JSONArray many = new JSONArray();
        for (int i = 0; i < 129; i++) many.put("ghazals");
        // Each request is refused with IllegalArgumentException: no collections, 129 entries, a
        // reader name with capitals and a space, an unknown collection, and a repeated collection.
        for (JSONObject request : new JSONObject[] {
            new JSONObject().put("collections", new JSONArray()).put("reader", "narrator_a"),
            new JSONObject().put("collections", many).put("reader", "narrator_a"),
            new JSONObject().put("collections", new JSONArray().put("ghazals")).put("reader", "Narrator A"),
            new JSONObject().put("collections", new JSONArray().put("divan")).put("reader", "narrator_a"),
            new JSONObject().put("collections", new JSONArray().put("ghazals").put("ghazals")).put("reader", "narrator_a")}) {
            assertThrows(request.toString(), IllegalArgumentException.class, () -> AudioDownloadService.startDownload(activity, request));
        }
    }

    @Test
    public void wifiOnlyOnAMeteredNetworkEndsInError() throws Exception {
        MainActivity activity = TestApp.launch();
        TestApp.network(true, true);
        // The network check fails before anything is fetched, giving status error with the message
        // wifi_required.
        startService(activity);
        JSONObject progress = finished(activity);
        assertEquals("error", progress.getString("status"));
        assertEquals("wifi_required", progress.getString("message"));
    }

    @Test
    public void pauseEndsPausedAndAStaleRunIsReportedPaused() throws Exception {
        MainActivity activity = TestApp.launch();
        TestApp.server.markPaid(Entitlement.deviceId);
        ServiceController<AudioDownloadService> service = startService(activity);
        // A second start command with the pause action ends the running download as paused.
        service.withIntent(new Intent(activity, AudioDownloadService.class).setAction("hafez.pause.download")).startCommand(0, 2);
        assertEquals("paused", finished(activity).getString("status"));

        // A stored status of running with no download in progress is read back as paused.
        activity.getSharedPreferences("poet_downloads", 0).edit().putString("progress", "{\"status\":\"running\"}").commit();
        assertEquals("paused", AudioDownloadService.getProgress(activity).getString("status"));
    }
}
