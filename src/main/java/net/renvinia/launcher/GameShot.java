package net.renvinia.launcher;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.renvinia.launcher.core.Images;

/** Captures the game for a manual protection check: a screenshot of the game
 *  window, taken from inside this process via PixelCopy (API 26+). */
final class GameShot {
  static final String TAG = "RosProtection";

  static final int MAX_DIM = 1280;
  static final int JPEG_QUALITY = 70;

  private GameShot() {}

  /** Synchronously capture {@code window} as compressed JPEG bytes; null on any
   *  failure. Blocks the calling thread up to 1.5 s for the PixelCopy result
   *  callback, then scales and JPEG-compresses on the caller. */
  static byte[] capture(final Window window) {
    // PixelCopy.request taking a Window exists only from API 26.
    if (window == null || Build.VERSION.SDK_INT < 26) return null;
    try {
      final View decor = window.getDecorView();
      final int width = decor.getWidth();
      final int height = decor.getHeight();
      if (width <= 0 || height <= 0) return null;
      Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final CountDownLatch latch = new CountDownLatch(1);
      final AtomicInteger result = new AtomicInteger(PixelCopy.ERROR_UNKNOWN);
      // The listener runs on this dedicated thread, so it can release the latch while the calling
      // thread blocks in await.
      final HandlerThread thread = new HandlerThread("renvinia-shot");
      thread.start();
      try {
        PixelCopy.request(window, full, new PixelCopy.OnPixelCopyFinishedListener() {
          @Override public void onPixelCopyFinished(int copyResult) {
            result.set(copyResult);
            latch.countDown();
          }
        }, new Handler(thread.getLooper()));
        // Both a timeout and a non-success result end in null, with the full bitmap recycled.
        if (!latch.await(1500, TimeUnit.MILLISECONDS)
            || result.get() != PixelCopy.SUCCESS) {
          full.recycle();
          return null;
        }
      } finally {
        // Runs on every path, including the early return, so the capture thread never lingers.
        thread.quitSafely();
      }
      int[] size = Images.fit(width, height, MAX_DIM);
      // When fit returns the original size, the full bitmap is compressed directly without a
      // scaled copy.
      Bitmap toCompress = (size[0] == width && size[1] == height) ? full
          : Bitmap.createScaledBitmap(full, size[0], size[1], true);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      toCompress.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
      // The scaled copy is recycled only when it is a separate bitmap, then the full one.
      if (toCompress != full) toCompress.recycle();
      full.recycle();
      return jpeg.toByteArray();
    } catch (Throwable t) {
      Log.w(TAG, "shot capture failed: " + t);
      return null;
    }
  }
}
