/*
 * Supplies narration audio to the page and to the download worker from one cache directory.
 * openAudio validates the requested path, asks the reader API for the narration's record, lets
 * fetch fill the cache and then opens the cached file. fetch downloads only when the cache lacks a
 * file matching the record's hash and length, and it checks the file again after writing.
 */
package app.bridge;

import android.content.Context;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Serves /poetbook/audio/<aud>.mp3 to the page from the audio cache, fetching and checking the file
 * through the reader API first when the cache lacks it.
 */
public final class NarrationManager {
  public final MainActivity activity;
  public final AudioCache cache;

  public NarrationManager(MainActivity mainActivity) throws IOException {
    activity = mainActivity;
    cache = openCache(mainActivity);
  }

  /** The one cache that the page and the download service share. */
  public static AudioCache openCache(Context context) throws IOException {
    return new AudioCache(new File(context.getFilesDir(), "narration"));
  }

  public InputStream openAudio(String path) throws Exception {
    if (!path.matches("/poetbook/audio/[0-9a-f]{64}\\.mp3")) throw new SecurityException("audio_path");
    // The prefix /poetbook/audio/ is 16 characters long and aud is the 64 characters that follow,
    // so characters 16 to 80 are the aud.
    String aud = path.substring(16, 80);
    JSONObject narration = activity.apiClient.callApi("narration", new JSONObject().put("aud", aud));
    fetch(activity.apiClient, cache, narration);
    return new FileInputStream(new File(cache.cacheDir, aud + ".mp3"));
  }

  /** Makes sure the cache holds the narration's verified file, fetching it with the client's session. */
  public static void fetch(BillingApiClient client, AudioCache cache, JSONObject narration) throws Exception {
    String aud = narration.getString("aud");
    String sha = narration.getString("sha256");
    long length = narration.getLong("length");
    if (cache.hasVerifiedFile(aud, sha, length)) return;
    // Reading stops once past the expected length, so an oversized file fails the length check.
    try (InputStream input = client.fetchNarrationFile(new JSONObject().put("aud", aud));
         OutputStream output = new FileOutputStream(new File(cache.cacheDir, aud + ".mp3"))) {
      byte[] buffer = new byte[16384];
      long written = 0;
      int read;
      // written <= length keeps reading until the total exceeds length. With a 1000-byte length
      // and a 1500-byte body, the loop stops after the first read returns 1500, leaving a file
      // that the second check rejects.
      while (written <= length && (read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        written += read;
      }
    }
    if (!cache.hasVerifiedFile(aud, sha, length)) throw new IOException("audio_checksum");
  }
}
