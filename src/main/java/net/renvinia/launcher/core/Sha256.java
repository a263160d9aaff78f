/*
 * SHA-256 digests as lowercase hex, of bytes or of a file, and the size-and-digest check that
 * the downloader runs before and after a fetch.
 */
package net.renvinia.launcher.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 helpers; hex is always lowercase. */
public final class Sha256 {
  private Sha256() {
  }

  public static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String of(byte[] data) {
    return hex(digest().digest(data));
  }

  public static String of(File file) throws IOException {
    MessageDigest digest = digest();
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  /** Null when the file is there with that size and digest; otherwise the problem. */
  public static String verify(File file, long size, String sha256) {
    if (file == null || !file.isFile()) return "missing";
    if (file.length() != size) return "size " + file.length() + " != " + size;
    try {
      String actual = of(file);
      return actual.equalsIgnoreCase(sha256) ? null : "sha256 " + actual + " != " + sha256;
    } catch (IOException e) {
      return "unreadable: " + e.getMessage();
    }
  }

  public static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return out.toString();
  }
}
