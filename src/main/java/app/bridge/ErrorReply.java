/*
 * Runs one audio book download on a worker thread in two passes. The first pass lists the pages of
 * every requested collection and counts pages with no narration as missing; the second fetches
 * each narration into the shared cache. Progress lives in the service's progress object and is
 * published after each step. Whatever happens, a final status is written, the running flag is
 * cleared and the service stops.
 */
package app.bridge;

import ir.fenrirel.poetbooks.AudioDownloadService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download worker: lists the requested collections' pages by the chosen reader, then fetches
 * each page's narration into the audio cache, publishing progress after each step.
 */
public final class ErrorReply implements Runnable {
  public final AudioDownloadService service;

  public ErrorReply(AudioDownloadService downloadService, int what) {
    service = downloadService;
  }

  @Override public void run() {
    JSONObject progress = service.progress;
    String status = "complete";
    String message = "";
    try {
      JSONObject request = progress.getJSONObject("request");
      BillingApiClient client = new BillingApiClient(service);
      AudioCache cache = NarrationManager.openCache(service);
      List<JSONObject> narrations = new ArrayList<>();
      int missing = 0;
      JSONArray ids = request.getJSONArray("collections");
      for (int i = 0; i < ids.length(); i++) {
        service.checkNetwork(request);
        JSONArray pages = client.callApi("pages", new JSONObject().put("collection", ids.getString(i))
            .put("reader", request.getString("reader"))).getJSONArray("pages");
        for (int j = 0; j < pages.length(); j++) {
          JSONObject narration = pages.getJSONObject(j).optJSONObject("narration");
          if (narration == null) missing++;
          else narrations.add(narration);
        }
      }
      // With two collections yielding five pages, two of them without narration, total is 5 and
      // missing is 2, and done ends at 3 when every fetch succeeds.
      progress.put("total", narrations.size() + missing).put("done", 0).put("missing", missing);
      service.publishProgress();
      for (JSONObject narration : narrations) {
        service.checkNetwork(request);
        NarrationManager.fetch(client, cache, narration);
        progress.put("done", progress.getInt("done") + 1);
        service.publishProgress();
      }
    } catch (Exception error) {
      // A pause shows up either as the service's paused flag or as a download_paused message. Any
      // other failure is an error, and connection is used when the exception has no message.
      status = service.paused || "download_paused".equals(error.getMessage()) ? "paused" : "error";
      message = error.getMessage() == null ? "connection" : error.getMessage();
    }
    try {
      progress.put("status", status).put("message", message);
    } catch (JSONException ignored) {
      // Only a null key or a non-finite number fails put.
    }
    service.publishProgress();
    AudioDownloadService.downloadRunning.set(false);
    service.stopSelf();
  }
}
