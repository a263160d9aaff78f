/*
 * Downloads one file over HTTP into a sibling ".part" file and hashes each chunk with SHA-256 as
 * it is written. The file is moved onto the destination only after both the byte count and the
 * digest match the expected values. A destination that already verifies is returned without any
 * network access. The read loop checks the progress callback and a shared cancellation flag.
 * Timeouts set through timeouts() apply to every later fetch on the instance.
 */
package net.renvinia.launcher.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/** Bundle download with incremental SHA-256; a file with the wrong size or
 *  digest never reaches its final path. */
public final class Downloader {

  /** Size or digest mismatch of the downloaded file. */
  public static final class VerifyException extends IOException {
    public VerifyException(String message) {
      super(message);
    }
  }

  public interface Progress {
    void update(long done, long total);
  }

  /**
   * Set by cancel(), possibly from another thread, and never reset, so once cancelled every later
   * fetch on this instance fails as soon as its first chunk arrives.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private int connectTimeoutMs = 15000;
  private int readTimeoutMs = 30000;

  public void cancel() {
    cancelled.set(true);
  }

  public Downloader timeouts(int connectMs, int readMs) {
    this.connectTimeoutMs = connectMs;
    this.readTimeoutMs = readMs;
    return this;
  }

  /** Downloads to {@code destination}. A file already on disk with the right
   *  size+sha is returned untouched. Throws on any mismatch (and deletes the
   *  partial file). */
  public File fetch(String url, File destination, long expectedSize,
      String expectedSha256, Progress progress) throws IOException {
    Urls.requireAllowed(url);
    if (Sha256.verify(destination, expectedSize, expectedSha256) == null) {
      // Already on disk and verified: report completion and reuse it.
      if (progress != null) {
        progress.update(expectedSize, expectedSize);
      }
      return destination;
    }
    File parent = destination.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create " + parent);
    }
    // The existing destination is deleted here too, so a stale file that failed verification is
    // gone even if the download then fails.
    File temp = new File(destination.getPath() + ".part");
    temp.delete();
    destination.delete();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(connectTimeoutMs);
    connection.setReadTimeout(readTimeoutMs);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("Cache-Control", "no-cache");
    // Asking for the identity encoding keeps the received bytes equal to the file bytes, which are
    // what the size and digest checks compare.
    connection.setRequestProperty("Accept-Encoding", "identity");
    MessageDigest digest = Sha256.digest();
    long written = 0L;
    try {
      int status = connection.getResponseCode();
      if (status != 200) {
        throw new IOException("download HTTP " + status);
      }
      // A declared size that differs fails before a single byte is written.
      long declared = contentLength(connection);
      if (declared >= 0 && declared != expectedSize) {
        throw new VerifyException("server size " + declared + " != " + expectedSize);
      }
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[65536];
        long lastReported = -1L;
        int read;
        while ((read = in.read(buffer)) > 0) {
          if (cancelled.get()) {
            throw new IOException("cancelled");
          }
          written += read;
          // Checked before the digest update and the write, so the temp file never holds more than
          // expectedSize bytes.
          if (written > expectedSize) {
            // Hard cap: stop before the file can ever fill the disk.
            throw new VerifyException("more than " + expectedSize + " bytes");
          }
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
          // Reports at most once per 64 KiB plus once on the final byte: with 100000 expected
          // bytes read as 65536 then 34464, the calls are (65536, 100000) and (100000, 100000).
          if (progress != null && (written - lastReported >= 65536L
              || written == expectedSize)) {
            progress.update(written, expectedSize);
            lastReported = written;
          }
        }
      }
    } catch (IOException error) {
      // Any failure or cancellation removes the partial file.
      temp.delete();
      throw error;
    } finally {
      connection.disconnect();
    }
    String actual = Sha256.hex(digest.digest());
    // A short body fails here on size before the digest is considered, so the message names the
    // size rather than the hash.
    if (written != expectedSize || !actual.equalsIgnoreCase(expectedSha256)) {
      temp.delete();
      throw new VerifyException(written != expectedSize
          ? "size " + written + " != " + expectedSize
          : "sha256 " + actual + " != " + expectedSha256);
    }
    if (!temp.renameTo(destination)) {
      throw new IOException("cannot rename " + temp);
    }
    return destination;
  }

  /** Declared body length, or -1 when absent or unparseable. */
  static long contentLength(HttpURLConnection connection) {
    // Absent covers replies sent without a Content-Length header, and a non-numeric value also
    // gives -1, so in both cases the early size check in fetch is skipped.
    String raw = connection.getHeaderField("Content-Length");
    if (raw == null) {
      return -1L;
    }
    try {
      return Long.parseLong(raw.trim());
    } catch (NumberFormatException ignored) {
      return -1L;
    }
  }
}
