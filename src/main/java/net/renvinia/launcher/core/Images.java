/*
 * Computes decode sample sizes and downscaled dimensions from integer widths and heights.
 */
package net.renvinia.launcher.core;

/** Pure bitmap-dimension arithmetic. */
public final class Images {

  private Images() {
  }

  /** Largest power-of-two inSampleSize keeping the decoded long side at or
   *  above {@code targetLongSide}. */
  public static int sampleFor(int width, int height, int targetLongSide) {
    int sample = 1;
    int longSide = Math.max(width, height);
    // Doubles while the halved side still reaches the target: 4000x3000 with target 1000 goes to
    // 2, then 4, and stops at 8 because 500 is below 1000. A non-positive target returns 1.
    while (longSide / (sample * 2) >= targetLongSide && targetLongSide > 0) {
      sample *= 2;
    }
    return sample;
  }

  /** {@code {width,height}} scaled down to fit {@code maxSide}, never up. */
  public static int[] fit(int width, int height, int maxSide) {
    if (width <= 0 || height <= 0) {
      return new int[]{Math.max(1, width), Math.max(1, height)};
    }
    int longSide = Math.max(width, height);
    if (longSide <= maxSide || maxSide <= 0) {
      return new int[]{width, height};
    }
    // For 4000x3000 with maxSide 1000 the ratio is 0.25, giving 1000x750.
    double ratio = (double) maxSide / longSide;
    return new int[]{Math.max(1, (int) Math.round(width * ratio)),
        Math.max(1, (int) Math.round(height * ratio))};
  }
}
