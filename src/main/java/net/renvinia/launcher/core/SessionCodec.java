/*
 * Seals text with AES-GCM under the key source's key. The label is bound in as associated data,
 * so a blob sealed for one purpose does not open under another. The sealed form is the IV
 * length, the IV, then the ciphertext with its tag.
 */
package net.renvinia.launcher.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM sealing of session records. */
public final class SessionCodec {

  /** Where the AES key comes from. */
  public interface KeySource {
    SecretKey key() throws GeneralSecurityException;

    /** True when the caller must pick the IV; false lets the cipher choose it. */
    boolean callerProvidesIv();
  }

  private static final String TRANSFORM = "AES/GCM/NoPadding";
  private static final int TAG_BITS = 128;

  private final KeySource keys;
  private final byte[] label;

  public SessionCodec(KeySource keys, String label) {
    this.keys = keys;
    this.label = label.getBytes(StandardCharsets.UTF_8);
  }

  public byte[] seal(String text) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(TRANSFORM);
    if (keys.callerProvidesIv()) {
      byte[] iv = new byte[12];
      new SecureRandom().nextBytes(iv);
      cipher.init(Cipher.ENCRYPT_MODE, keys.key(), new GCMParameterSpec(TAG_BITS, iv));
    } else {
      cipher.init(Cipher.ENCRYPT_MODE, keys.key());
    }
    cipher.updateAAD(label);
    byte[] iv = cipher.getIV();
    byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[1 + iv.length + body.length];
    out[0] = (byte) iv.length;
    System.arraycopy(iv, 0, out, 1, iv.length);
    System.arraycopy(body, 0, out, 1 + iv.length, body.length);
    return out;
  }

  public String open(byte[] sealed) throws GeneralSecurityException {
    if (sealed == null || sealed.length < 1) throw new GeneralSecurityException("empty blob");
    int ivLength = sealed[0] & 0xff;
    if (ivLength < 12 || 1 + ivLength >= sealed.length) {
      throw new GeneralSecurityException("bad blob");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORM);
    cipher.init(Cipher.DECRYPT_MODE, keys.key(),
        new GCMParameterSpec(TAG_BITS, sealed, 1, ivLength));
    cipher.updateAAD(label);
    byte[] plain = cipher.doFinal(sealed, 1 + ivLength, sealed.length - 1 - ivLength);
    return new String(plain, StandardCharsets.UTF_8);
  }
}
