package net.renvinia.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-game display choices read from and written to the game's settings files
 *  under app-scoped external storage. The graphics JSON is only updated when it
 *  already exists; unparseable values leave the current state untouched. The
 *  frame limit is kept in two side files, fps-choice and fps-target, which are
 *  written even when the JSON is absent. */
final class GameSettings {
  /**
   * Sentinel for "no cap", outside any real frame rate; fps() returns it for fps-choice 1 and
   * setFps maps it back to 1.
   */
  static final int HIGH = -1;

  static final String[] GRAPHICS   = {"Low", "Smooth", "Balance", "High", "Excellent"};
  static final String[] SHADOWS    = {"None", "Low", "Medium", "High", "Ultra"};
  static final String[] RESOLUTION = {"Lowest", "Low", "SD", "HD", "Ultra HD"};

  // fps-choice values.
  static final int FPS_STANDARD = 0, FPS_ULTRA = 2;

  /**
   * Indexes line up with the PRESETS rows; matchingPreset returns an index valid for both.
   */
  static final String[] PRESET_NAMES = {"Battery saver", "Balanced", "Max quality"};
  // {fps, graphics, shadows, resolution} — fps-choice level, then the 0-4
  // GRAPHIC_LEVEL, CSM_LEVEL and RESOLUTION codes used in the game's file.
  static final int[][] PRESETS = {
      {FPS_STANDARD, 1, 0, 2}, // Battery saver — 30 fps, light levels
      {FPS_ULTRA,    2, 1, 3}, // Balanced      — 60 fps, mid
      {FPS_ULTRA,    4, 4, 4}, // Max quality   — 60 fps, maxed
  };

  static final String PREFS = "renvinia_display";
  static final String PREF_HZ = "hz";
  /** Frame-limit side files next to the game's data. */
  static final String FPS_CHOICE = "fps-choice";
  static final String FPS_TARGET = "fps-target";
  static final String FILE = "graphics_settings.txt";

  static final int DEFAULT_HZ = 60;
  /** Highest accepted fps-target value. */
  static final int FPS_TARGET_MAX = 240;

  // Tiny, tolerant reader for the game's pretty-printed JSON settings: it
  // extracts simple key/value pairs (skipping nested objects/arrays) without
  // pulling in a JSON dependency.
  private static final Pattern PAIR = Pattern.compile(
      "\"([A-Za-z0-9_]+)\"\\s*:\\s*(true|false|null|-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|\"(?:[^\"\\\\]|\\\\.)*\")");

  // fps-choice: 0 = 30 fps, 1 = no cap, 2 = 60 fps or the exact fpsTarget.
  int fpsLevel = FPS_ULTRA;
  /** graphics, shadow and resolution levels, each 0-4. */
  int graphics = 2, shadows = 0, resolution = 2;
  int hz = DEFAULT_HZ;      // display refresh rate (from prefs), informational
  /** exact FPS target above 60 when fpsLevel is 2, otherwise 0. */
  int fpsTarget;
  /** whether the game's graphics settings JSON was found. */
  boolean gameFile;

  /**
   * p must be 0-2, or the array access throws. The target is cleared so the result matches this
   * preset again.
   */
  void applyPreset(int p) {
    fpsLevel = PRESETS[p][0]; graphics = PRESETS[p][1];
    shadows = PRESETS[p][2]; resolution = PRESETS[p][3];
    fpsTarget = 0;
  }

  /** the effective frame rate: 30, HIGH for no cap, 60, or the exact target. */
  int fps() {
    if (fpsLevel == FPS_STANDARD) return 30;
    if (fpsLevel == 1) return HIGH;
    // A target of 0 (or anything up to 60) yields 60; a target of 120 yields 120.
    return fpsTarget > 60 ? fpsTarget : 60;
  }

  /** Maps a requested frame rate to fps-choice semantics:
   *  0=30 fps, 1=no cap and 2=60 fps or a fixed target. */
  void setFps(int fps) {
    // Cleared first so only fps-choice 2 with 61-240 keeps a target: setFps(45) gives plain 60
    // fps, and setFps(300) gives level 2 with target 0, also 60 fps.
    fpsTarget = 0;
    if (fps == HIGH) {
      fpsLevel = 1;
    } else if (fps <= 30) {
      fpsLevel = FPS_STANDARD;
    } else {
      fpsLevel = FPS_ULTRA;
      if (fps > 60 && fps <= FPS_TARGET_MAX) fpsTarget = fps;
    }
  }

  /** the preset these levels match exactly, or -1 (a tweaked combination). */
  int matchingPreset() {
    for (int i = 0; i < PRESETS.length; i++) {
      int[] p = PRESETS[i];
      // Presets carry no exact target, so any nonzero fpsTarget never matches one.
      if (fpsLevel == p[0] && fpsTarget == 0 && graphics == p[1] && shadows == p[2]
          && resolution == p[3]) return i;
    }
    return -1;
  }

  /** app-scoped root of the game's data, or null without external storage. */
  static File gameRoot(Context context) {
    File files = context.getExternalFilesDir(null);
    return files == null ? null : new File(files, "netease/h45na");
  }

  static GameSettings load(Context context) {
    GameSettings settings = new GameSettings();
    settings.hz = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt(PREF_HZ, DEFAULT_HZ);
    File root = gameRoot(context);
    if (root != null) settings.readFrom(root);
    return settings;
  }

  void save(Context context) throws IOException {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putInt(PREF_HZ, hz).apply();
    File root = gameRoot(context);
    if (root == null) throw new IOException("game storage is not available");
    writeTo(root);
  }

  void readFrom(File root) {
    String json = readText(new File(root, "Documents/" + FILE));
    // Missing or unparseable values leave the current levels untouched.
    gameFile = json != null;
    Map<String, String> values = json == null ? new TreeMap<String, String>()
        : parse(json);
    graphics = level(values.get("GRAPHIC_LEVEL"), graphics);
    shadows = level(values.get("CSM_LEVEL"), shadows);
    resolution = level(values.get("RESOLUTION"), resolution);

    // A fallback of -1 keeps the current fpsLevel when the file is missing or unreadable; level()
    // lets 3 and 4 through, and the range check below drops them.
    int fpsChoice = level(readText(new File(root, FPS_CHOICE)), -1);
    if (fpsChoice >= FPS_STANDARD && fpsChoice <= FPS_ULTRA) fpsLevel = fpsChoice;
    // The exact target only applies to fps-choice 2; otherwise it stays 0.
    fpsTarget = 0;
    String target = readText(new File(root, FPS_TARGET));
    if (fpsLevel == FPS_ULTRA && target != null) {
      try {
        int fps = Integer.parseInt(target.trim());
        if (fps > 60 && fps <= FPS_TARGET_MAX) fpsTarget = fps;
      } catch (NumberFormatException ignored) {
        // A corrupt target file falls back to plain 60 fps.
      }
    }
  }

  void writeTo(File root) throws IOException {
    // Only root is created, not Documents; the JSON is written only when it already exists there.
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new IOException("cannot create " + root);
    }
    File json = new File(root, "Documents/" + FILE);
    String text = readText(json);
    // The JSON is rewritten as a flat, key-sorted object holding just the pairs PAIR matched, with
    // values copied back as their raw text.
    if (text != null) {
      Map<String, String> values = parse(text);
      values.put("FRAME_RATE_LEVEL", Integer.toString(fpsLevel));
      values.put("GRAPHIC_LEVEL", Integer.toString(graphics));
      values.put("CSM_LEVEL", Integer.toString(shadows));
      values.put("RESOLUTION", Integer.toString(resolution));
      writeAtomic(json, render(values));
    }
    // The FPS side files are written even if the JSON is absent.
    writeAtomic(new File(root, FPS_CHOICE), fpsLevel + "\n");
    // Level 2 with target 120 writes "120\n"; every other state writes "0\n".
    writeAtomic(new File(root, FPS_TARGET),
        (fpsLevel == FPS_ULTRA && fpsTarget > 60 ? fpsTarget : 0) + "\n");
  }

  static Map<String, String> parse(String json) {
    Map<String, String> values = new TreeMap<>();
    Matcher match = PAIR.matcher(json);
    while (match.find()) {
      // A repeated key keeps its last match. Values stay as raw JSON text, including the quotes
      // around strings, so render can emit them unchanged.
      values.put(match.group(1), match.group(2));
    }
    return values;
  }

  static String render(Map<String, String> values) {
    StringBuilder text = new StringBuilder("{\n");
    int index = 0;
    // The TreeMap copy sorts keys; the comma goes after every entry but the last, and an empty map
    // renders as "{\n}".
    for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
      text.append("    \"").append(entry.getKey()).append("\" : ")
          .append(entry.getValue());
      index++;
      text.append(index < values.size() ? ",\n" : "\n");
    }
    return text.append("}").toString();
  }

  static int level(String value, int fallback) {
    if (value == null) return fallback;
    try {
      int level = Integer.parseInt(value.trim());
      // "3" gives 3; "5", "-1" or "x" give the fallback.
      return level >= 0 && level <= 4 ? level : fallback;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  private static String readText(File file) {
    // Anything but a regular file of at most 64 KiB reads as absent (null).
    if (!file.isFile() || file.length() > 65_536) return null;
    try (InputStream input = new FileInputStream(file)) {
      byte[] data = new byte[(int) file.length()];
      int offset = 0;
      while (offset < data.length) {
        int read = input.read(data, offset, data.length - offset);
        // An early end of stream stops the loop; only the bytes actually read are decoded.
        if (read <= 0) break;
        offset += read;
      }
      return new String(data, 0, offset, StandardCharsets.UTF_8);
    } catch (IOException ignored) {
      return null;
    }
  }

  private static void writeAtomic(File destination, String text) throws
      IOException {
    // The text goes to a sibling ".tmp" file that is then renamed over the destination. If the
    // rename fails, the temp file is removed and the old file stays as it was.
    File temporary = new File(destination.getPath() + ".tmp");
    try (OutputStream output = new FileOutputStream(temporary)) {
      output.write(text.getBytes(StandardCharsets.UTF_8));
      output.flush();
    }
    if (!temporary.renameTo(destination)) {
      temporary.delete();
      throw new IOException("cannot replace " + destination);
    }
  }
}
