package net.renvinia.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renvinia.launcher.core.Json;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.Result;

/** Access to the native protection checks in librosreborngns.
 *
 *  Everything degrades to "no data" when the library is missing — never a
 *  fabricated OK. */
final class NativeProtection {

    private static final String TAG = ProtectionService.TAG;

    private NativeProtection() { }

    private static volatile boolean loaded;

    /** Load the native library best-effort. Returns whether the natives are
     *  available. */
    static synchronized boolean load() {
        // Only success is cached; after a failed load every call tries loadLibrary again.
        if (loaded) return true;
        try {
            System.loadLibrary("rosreborngns");
            loaded = true;
        } catch (Throwable t) {
            Log.w(TAG, "native protection unavailable: " + t);
        }
        return loaded;
    }

    /** Where the in-game-process native checks write their verdicts
     *  (internal storage). */
    static File resultFile(Context ctx) {
        return new File(ctx.getFilesDir(), "renvinia-protection/game-native.json");
    }

    /** In the game process: points the native checks at the result file,
     *  then starts them with the given period. */
    static void startGameTick(final Context ctx, final int seconds) {
        if (!load()) return;
        try {
            File f = resultFile(ctx);
            File dir = f.getParentFile();
            // The folder is created before its path is handed to the native side; the mkdirs
            // result is not checked.
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            nativeSetResultFile(f.getPath());
            int rc = nativeStart(seconds);
            Log.i(TAG, "game-process native checks start=" + rc + " -> " + f.getName());
        } catch (Throwable t) {
            Log.w(TAG, "game-process native checks: " + t);
        }
    }

    /** Starts the native checks with the given period. */
    static void start(int seconds) {
        if (!load()) return;
        try {
            Log.i(TAG, "native tick start=" + nativeStart(seconds));
        } catch (Throwable t) {
            Log.w(TAG, "native tick: " + t);
        }
    }

    /** The native verdicts queued since the last call; when none are queued,
     *  the native checks are run on demand. Empty when the library is
     *  unavailable. */
    static List<CheckResult> drainOrRun() {
        List<CheckResult> out = new ArrayList<CheckResult>();
        if (!load()) return out;
        try {
            // If a native call or parse throws, the list built so far is kept and still
            // deduplicated. After a failed drain that list is empty.
            out = parse(nativeDrain());
            // The on-demand run happens only when nothing was queued, so a queued batch is never
            // mixed with a fresh run.
            if (out.isEmpty()) out = parse(nativeRun());
        } catch (Throwable t) {
            Log.w(TAG, "native results: " + t);
        }
        return latestPerId(out);
    }

    /** Queues a report in the native store; -1 when unavailable. */
    static int queueReport(String envelopeJson) {
        if (!load()) return -1;
        try {
            // Throwable also covers a library without this entry point; that case reads as -1,
            // like a missing library.
            return nativeQueueReport(envelopeJson);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Whether the native library reports itself able to handle reports;
     *  false when unavailable. */
    static boolean reportCompiled() {
        if (!load()) return false;
        try {
            return nativeReportCompiled();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Parses [{"id":..,"result":"ok|warn|fail","detail":..}] into
     *  CheckResult entries tagged source "native". Unknown result words
     *  map to fail (a verdict we can't read is not an OK). */
    static List<CheckResult> parse(String json) {
        List<CheckResult> out = new ArrayList<CheckResult>();
        Object root = Json.parse(json);
        // Anything but a JSON array yields an empty list. Elements that are not objects, or that
        // lack "id" or "result", are skipped.
        if (!(root instanceof List)) return out;
        for (Object e : (List<?>) root) {
            if (!(e instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) e;
            String id = Json.str(m, "id");
            String result = Json.str(m, "result");
            if (id == null || result == null) continue;
            // The match is case-sensitive, so "OK" or "Warn" also become FAIL.
            Result r = "ok".equals(result) ? Result.OK
                    : "warn".equals(result) ? Result.WARN : Result.FAIL;
            out.add(new CheckResult(id, r, Json.str(m, "detail"), "native"));
        }
        return out;
    }

    /** Latest-wins dedup by check id; entries are ordered by their last
     *  occurrence. */
    static List<CheckResult> latestPerId(List<CheckResult> in) {
        LinkedHashMap<String, CheckResult> out = new LinkedHashMap<String, CheckResult>();
        for (CheckResult r : in) {
            // Removing before putting moves a repeated id to the end; put alone would keep its
            // first position. For example, ids a, b, a come out as b, a with the second a.
            out.remove(r.id);
            out.put(r.id, r);
        }
        return new ArrayList<CheckResult>(out.values());
    }

    private static native int nativeStart(int periodSeconds);
    private static native int nativeSetResultFile(String path);
    private static native String nativeDrain();
    private static native String nativeRun();
    private static native int nativeQueueReport(String envelopeJson);
    private static native boolean nativeReportCompiled();
}
