/*
 * Takes a string result from script evaluation and finishes the activity unless the result is
 * exactly "true". Null, "false" or any other text closes it.
 */
package app.bridge;

import android.webkit.ValueCallback;

import ir.fenrirel.poetbooks.MainActivity;

public final class FileChooserResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public FileChooserResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // Closes the activity unless the script reported "true".
        if (!"true".equals(value)) activity.finish();
    }
}
