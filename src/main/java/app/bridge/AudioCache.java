/*
 * Keeps a directory of audio files named by a 64-character hex id and counts a file as present
 * only when its size and SHA-256 digest match the expected metadata. The constructor creates the
 * directory if needed and prunes stale entries. A lookup validates the metadata, checks the size,
 * then hashes the file. Any file that fails either check is deleted.
 */
package app.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class AudioCache {
  public final File cacheDir;

  public AudioCache(File dir) throws IOException {
    cacheDir = dir;
    if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("audio_cache");
    // Drop cached files older than one day.
    File[] old = cacheDir.listFiles(new CacheFileFilter());
    if (old != null) for (File file : old) if (System.currentTimeMillis() - file.lastModified() > 86400000L) file.delete();
  }

  /**
   * Metadata is validated before aud becomes a filename. Size is compared first, so a wrong-length
   * file is deleted without being read. Otherwise the file is hashed in 16 KB chunks, and a digest
   * that differs from sha also deletes the file and returns false.
   */
  public synchronized boolean hasVerifiedFile(String aud, String sha, long length) throws IOException, NoSuchAlgorithmException {
    validateMetadata(aud, sha, length);
    File file = new File(cacheDir, aud + ".mp3");
    if (!file.isFile()) return false;
    if (file.length() != length) {
      file.delete();
      return false;
    }
    MessageDigest hash = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16384];
      int read;
      while ((read = input.read(buffer)) != -1) hash.update(buffer, 0, read);
    }
    if (sha.equals(toHex(hash.digest()))) return true;
    file.delete();
    return false;
  }

  /**
   * Throws SecurityException unless aud and sha are each exactly 64 lowercase hex characters and
   * length lies between 1500 bytes and 32 MiB inclusive; for example, 1499 or 33554433 is refused.
   */
  public static void validateMetadata(String aud, String sha, long length) {
    if (aud == null || !aud.matches("[0-9a-f]{64}") || sha == null || !sha.matches("[0-9a-f]{64}")
        || length < 1500L || length > 32L * 1024L * 1024L) throw new SecurityException("audio_metadata");
  }

  /**
   * Each byte is masked with 255 so negative bytes print as two digits (-1 becomes ff), giving the
   * lowercase form that sha is compared against.
   */
  public static String toHex(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (byte item : data) out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

}
