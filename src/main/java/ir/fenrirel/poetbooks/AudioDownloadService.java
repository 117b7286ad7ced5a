/*
 * Validates an audio download request, saves it in the "poet_downloads" preferences and starts
 * this service in the foreground. The service then runs a background worker thread and reports
 * progress through the same preferences and an ongoing notification. The static downloadRunning
 * flag is shared by the static entry points and the service instance, so a second start is ignored
 * while it is set, and getProgress uses it to tell a live run from a stale one. A pause action
 * from the notification, a foreground timeout or destruction sets paused and interrupts the
 * worker. checkNetwork turns that flag, lost connectivity, or a metered network under wifi_only
 * into an IOException.
 */
package ir.fenrirel.poetbooks;

import bridge.CompatHelper;
import app.bridge.Entitlement;
import app.bridge.ErrorReply;
import app.bridge.NetworkUtil;
import app.bridge.RequestSigner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import ir.fenrirel.falparvin.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioDownloadService extends Service {
    /**
     * Set true by compareAndSet in onStartCommand when a worker is started, and set false there if
     * startup throws; startDownload and getProgress only read it.
     */
    public static final AtomicBoolean downloadRunning = new AtomicBoolean();

    public Thread workerThread;
    /**
     * Volatile because lifecycle callbacks write it, and checkNetwork may read it from another
     * thread.
     */
    public volatile boolean paused;

    /**
     * The in-memory progress record: buildNotification reads total, done and missing from it, and
     * publishProgress saves it as the "progress" preference.
     */
    public JSONObject progress = new JSONObject();

    /**
     * Returns without doing anything if a download is running. Otherwise it throws
     * IllegalArgumentException unless collections has 1 to 128 entries, each is in the signed list
     * from RequestSigner.loadSigned and none repeats, and reader is 1 to 60 lowercase letters,
     * digits or underscores.
     */
    public static void startDownload(
        final Context context,
        final JSONObject request
    ) throws IOException, JSONException {
        if (downloadRunning.get()) return;
        final JSONArray ids = request.getJSONArray("collections");
        if (ids.length() < 1 || ids.length() > 128 ||
            !request.getString("reader").matches("[a-z_0-9]{1,60}")
        ) {
            throw new IllegalArgumentException();
        }
        final HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            final HashSet<String> allowed = new HashSet<>();
            final JSONArray collections = RequestSigner.loadSigned(context)
                .getJSONArray("collections");
            for (int j = 0; j < collections.length(); j++) {
                allowed.add(collections.getString(j));
            }
            // seen.add returns false for a repeat, so ["a","a"] fails on the second entry even
            // though "a" is allowed.
            if (!allowed.contains(ids.getString(i))
                || !seen.add(ids.getString(i))
            ) throw new IllegalArgumentException();
        }
        // Only the three checked fields are stored, and wifi_only defaults to true when it is
        // absent.
        final JSONObject saved = new JSONObject()
            .put("collections", ids)
            .put("reader", request.getString("reader"))
            .put("wifi_only", request.optBoolean("wifi_only", true));
        context.getSharedPreferences("poet_downloads", MODE_PRIVATE).edit()
            .putString("request", saved.toString())
            .apply();
        // A service started with startForegroundService must call startForeground soon after,
        // which onStartCommand does.
        context.startForegroundService(
            new Intent(context, AudioDownloadService.class)
        );
    }

    public static JSONObject getProgress(final Context context)
        throws JSONException {
        final JSONObject value = new JSONObject(
            context.getSharedPreferences("poet_downloads", MODE_PRIVATE)
                .getString("progress", "{\"status\":\"idle\"}")
        );
        // A stored running status while the flag is clear means no worker is live in this process,
        // for example after a restart mid-download, so it is reported as paused.
        if ("running".equals(value.optString("status")) &&
            !downloadRunning.get()
        ) {
            value.put("status", "paused");
        }
        // Attaches the saved request, or an empty object if none is stored.
        value.put("request", new JSONObject(
            context.getSharedPreferences("poet_downloads", MODE_PRIVATE)
                .getString("request", "{}")
        ));
        return value;
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Entitlement.initialize(this);
        // The channel must exist before buildNotification posts to this id, and creating an
        // existing channel again does no harm.
        final NotificationChannel channel = new NotificationChannel(
            "hafez_audio_downloads",
            "دریافت کتاب‌های صوتی",
            NotificationManager.IMPORTANCE_LOW
        );
        getSystemService(NotificationManager.class)
            .createNotificationChannel(channel);
    }

    @Override
    public final int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId
    ) {
        // This action comes from the pause button in buildNotification. The service stops at once
        // only when no download is running; otherwise the worker is interrupted.
        if (intent != null && "hafez.pause.download".equals(
            intent.getAction()
        )) {
            paused = true;
            if (workerThread != null) workerThread.interrupt();
            if (!downloadRunning.get()) stopSelf();
            return START_NOT_STICKY;
        }
        // Claims the flag atomically, so a start during a run creates no second worker.
        if (!downloadRunning.compareAndSet(false, true)) {
            return START_NOT_STICKY;
        }
        paused = false;
        try {
            // Loads the stored progress, including the attached request, so counts from an earlier
            // run show in the first notification.
            progress = getProgress(this)
                .put("status", "running")
                .put("message", "در حال بررسی فایل‌های ذخیره‌شده…");
            // Both paths post the notification under id 5927, and publishProgress reuses that id,
            // so its updates replace this notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompatHelper.promoteToForeground(this, buildNotification());
            } else {
                startForeground(5927, buildNotification());
            }
            workerThread = new Thread(new ErrorReply(
                this, 0
            ), "hafez-audio-package");
            workerThread.start();
        } catch (Exception error) {
            downloadRunning.set(false);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTimeout(final int startId, final int fgsType) {
        paused = true;
        if (workerThread != null) workerThread.interrupt();
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        paused = true;
        if (workerThread != null) workerThread.interrupt();
        super.onDestroy();
    }

    /**
     * Checks run in this order: pause or interrupt, then any connectivity, then a metered network
     * when wifi_only is set (true by default). A null ConnectivityManager counts as metered. The
     * message tells the caller which check failed.
     */
    public final void checkNetwork(final JSONObject request) throws IOException {
        if (paused || Thread.currentThread().isInterrupted()) {
            throw new IOException("download_paused");
        }
        final ConnectivityManager manager =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (!NetworkUtil.isNetworkAvailable(this)) {
            throw new IOException("connection");
        }
        if (request.optBoolean("wifi_only", true)
            && (manager == null || manager.isActiveNetworkMetered())) {
            throw new IOException("wifi_required");
        }
    }

    public final Notification buildNotification() {
        final PendingIntent open = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        final PendingIntent pause = PendingIntent.getService(
            this,
            1,
            new Intent(this, AudioDownloadService.class)
                .setAction("hafez.pause.download"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        final int total = progress.optInt("total");
        // Missing pages count as handled, so done 40, missing 2 and total 100 shows 42 of 100.
        final int done = progress.optInt("done") + progress.optInt("missing");
        return new Notification.Builder(this, "hafez_audio_downloads")
            .setSmallIcon(R.drawable.ic_hafez)
            .setContentTitle("دریافت کتاب‌های صوتی حافظ")
            .setContentText(total > 0
                ? String.format(new Locale("fa"), "%d از %d صفحه", done, total)
                : "در حال آماده‌سازی…")
            .setProgress(total, done, total == 0)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(
                null,
                "مکث",
                pause
            ).build())
            .build();
    }

    /**
     * Saves progress and then reposts the notification under the foreground id, so change progress
     * before calling this.
     */
    public final void publishProgress() {
        getSharedPreferences("poet_downloads", MODE_PRIVATE).edit()
            .putString("progress", progress.toString())
            .apply();
        getSystemService(NotificationManager.class)
            .notify(5927, buildNotification());
    }
}
