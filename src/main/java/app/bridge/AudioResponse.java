/*
 * Wraps a narration download's body so that closing the stream also closes its HTTPS connection.
 */
package app.bridge;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/** A narration file's stream; closing it also disconnects its connection. */
public final class AudioResponse extends FilterInputStream {
  public final HttpsURLConnection connection;

  public AudioResponse(InputStream input, HttpsURLConnection httpsConnection) {
    super(input);
    connection = httpsConnection;
  }

  /**
   * The finally block still disconnects when closing the stream throws, so a failed close does not
   * leave the connection open.
   */
  @Override public void close() throws IOException {
    try {
      super.close();
    } finally {
      connection.disconnect();
    }
  }
}
