package net.renvinia.launcher;

import android.security.keystore.KeyGenParameterSpec;
import android.view.WindowManager;

/** Wrappers around API 23+ calls; callers check the SDK level first. */
public final class ApiCompat {
  /**
   * Only reached after an SDK 23 check; KeystoreSecrets calls it once available() is true.
   */
  public static KeyGenParameterSpec.Builder newKeyGenBuilder(String alias, int purposes) {
    return new KeyGenParameterSpec.Builder(alias, purposes);
  }

  /** Pin the window's requested display mode. */
  public static void setPreferredDisplayModeId(WindowManager.LayoutParams wi, int modeId) {
    wi.preferredDisplayModeId = modeId;
  }
}
