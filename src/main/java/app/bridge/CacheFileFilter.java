/*
 * Selects only regular files named as cache entries; a directory, uppercase hex or a .MP3 suffix
 * is rejected.
 */
package app.bridge;

import java.io.File;
import java.io.FileFilter;

/** The audio cache's own files, "<aud>.mp3" with a 64-character lowercase hex aud. */
public final class CacheFileFilter implements FileFilter {
  @Override public boolean accept(File file) {
    return file.isFile() && file.getName().matches("[0-9a-f]{64}\\.mp3");
  }
}
