/*
 * Handles the page's file-picker and permission requests. A file chooser opens the system document
 * picker filtered to audio and stores the WebView callback on the activity so the result can
 * answer it later. Every permission request is denied.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ir.fenrirel.poetbooks.MainActivity;

public final class ChooserWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChooserWebChromeClient(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public boolean onShowFileChooser(WebView view,
            ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Any earlier pending callback is answered with null first, so it is not left unanswered
        // when replaced.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
        try {
            activity.startActivityForResult(request, 4817);
        } catch (Exception error) {
            // If no picker can be started, the callback gets null and is cleared. Returning true
            // still tells WebView that the request was handled.
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
        }
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }
}
