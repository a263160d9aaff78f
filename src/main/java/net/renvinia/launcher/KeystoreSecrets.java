/*
 * Supplies the session encryption key from the Android Keystore and the places where encrypted
 * session blobs are kept. key() reuses the AES key stored under ALIAS, or generates and stores one
 * on the first call, so later calls get the same key. prefsBlobs keeps each named blob as a Base64
 * string in private SharedPreferences, while memoryBlobs keeps it only for the object's lifetime.
 */
package net.renvinia.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.renvinia.launcher.core.SessionCodec;
import net.renvinia.launcher.core.SessionStore;

/** Android mapping of the core {@link SessionCodec.KeySource} contract.
 *  An AES-256 GCM key in the Android Keystore (API 23+) is used for encryption;
 *  the caller does not supply the IV. On older Android the key is unavailable
 *  and the request fails. */
final class KeystoreSecrets implements SessionCodec.KeySource {
  /**
   * All named blobs share one preferences file; GAME_LEASE_BLOB is a second name callers can pass
   * to prefsBlobs beside the default BLOB.
   */
  private static final String PREFS = "renvinia_launcher", BLOB = "session_blob";
  static final String GAME_LEASE_BLOB = "game_lease_blob";
  static final String ALIAS = "renvinia_session_v1";

  static boolean available() { return Build.VERSION.SDK_INT >= 23; }

  @Override public SecretKey key() throws GeneralSecurityException {
    if (!available()) {
      throw new GeneralSecurityException("Android Keystore AES needs Android 6.0");
    }
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore must be loaded before getEntry; the IOException is wrapped so callers
    // handle a single exception type.
    try { ks.load(null); } catch (IOException e) { throw new GeneralSecurityException(e); }
    KeyStore.Entry entry = ks.getEntry(ALIAS, null);
    // Reusing the stored key keeps blobs written earlier decryptable; a new key is made only when
    // no secret-key entry exists under ALIAS.
    if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();

    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec spec = ApiCompat.newKeyGenBuilder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build();
    generator.init(spec);
    // Generating through the AndroidKeyStore provider stores the key under ALIAS, so the next call
    // finds it.
    return generator.generateKey();
  }

  @Override public boolean callerProvidesIv() { return false; }

  static SessionStore.Blobs prefsBlobs(Context context) {
    return prefsBlobs(context, BLOB);
  }

  static SessionStore.Blobs prefsBlobs(Context context, final String name) {
    final SharedPreferences prefs = context.getApplicationContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return new SessionStore.Blobs() {
      @Override public byte[] read() {
        String encoded = prefs.getString(name, null);
        // A missing or non-Base64 value both read as null, the same as no blob.
        if (encoded == null) return null;
        try { return Base64.decode(encoded, Base64.NO_WRAP); }
        catch (IllegalArgumentException unreadable) { return null; }
      }

      @Override public void write(byte[] blob) {
        // commit writes synchronously, so the blob is stored before write returns.
        prefs.edit().putString(name, Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
      }

      @Override public void clear() { prefs.edit().remove(name).commit(); }
    };
  }

  /** Memory-only blob store. */
  static SessionStore.Blobs memoryBlobs() {
    return new SessionStore.Blobs() {
      private byte[] blob;
      @Override public byte[] read() { return blob; }
      @Override public void write(byte[] blob) { this.blob = blob; }
      @Override public void clear() { blob = null; }
    };
  }
}
