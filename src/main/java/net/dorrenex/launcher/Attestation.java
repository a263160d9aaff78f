/*
 * Gathers a one-shot snapshot of the running app: a SHA-256 of the first APK signing certificate,
 * a SHA-256 of the bundled libclient.so, four device flags (root, emulator, attached debugger,
 * hook framework) and a timestamp in seconds. collect fills every field in one pass. toBlob
 * serialises the fields into a pipe-separated UTF-8 record, and summary turns them into a short
 * log line. A hash that could not be computed stays null, so it shows as "null" in the blob and as
 * "?" in the summary.
 */
package net.dorrenex.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class Attestation {
    public String apkSigSha256;
    public String clientSoSha256;
    public boolean rooted;
    public boolean emulator;
    public boolean debuggerAttached;
    public boolean hookFramework;
    public long timestamp;

    public static Attestation collect(Context ctx) {
        Attestation a = new Attestation();
        // Seconds since the epoch, not milliseconds; this value ends the blob.
        a.timestamp = System.currentTimeMillis() / 1000L;
        // Both hashes share one try block. An exception while hashing the signature also skips the
        // library hash, and both fields then stay null, while the device flags below are still
        // filled.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi.signatures != null && pi.signatures.length > 0) {
                // Only the first signer is hashed; the 32-byte digest becomes 64 lower-case hex
                // characters.
                a.apkSigSha256 = sha256(pi.signatures[0].toByteArray());
            }
            String nativeDir = ctx.getApplicationInfo().nativeLibraryDir;
            File libClient = new File(nativeDir, "libclient.so");
            // When the library is absent from the native library directory, clientSoSha256 stays
            // null.
            if (libClient.exists()) {
                a.clientSoSha256 = sha256File(libClient);
            }
        } catch (Throwable ignored) {
        }
        a.rooted = detectRoot();
        a.emulator = detectEmulator();
        a.debuggerAttached = Debug.isDebuggerConnected();
        a.hookFramework = detectHooks();
        return a;
    }

    public byte[] toBlob() {
        // The layout is "v1|sig|so|flags|ts", where flags are four adjacent digits in the order
        // rooted, emulator, debugger, hook. For example, an emulator with only a hook framework
        // found gives "0101". A null hash is written as the text "null" by string concatenation.
        String s = "v1|" + apkSigSha256 + "|" + clientSoSha256 + "|"
                + (rooted ? 1 : 0) + (emulator ? 1 : 0)
                + (debuggerAttached ? 1 : 0) + (hookFramework ? 1 : 0)
                + "|" + timestamp;
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public String summary() {
        // Each hash is cut to its first eight hex characters, which keeps the line short.
        return "sig=" + shortHash(apkSigSha256) + " so=" + shortHash(clientSoSha256)
                + " root=" + rooted + " emu=" + emulator
                + " dbg=" + debuggerAttached + " hook=" + hookFramework;
    }

    private static boolean detectRoot() {
        String[] paths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/system/bin/magisk"
        };
        // The first listed path that exists reports root; no other evidence is consulted.
        for (String p : paths) {
            if (new File(p).exists()) return true;
        }
        return false;
    }

    private static boolean detectEmulator() {
        String fp = Build.FINGERPRINT;
        String model = Build.MODEL;
        String prod = Build.PRODUCT;
        // Matching is a case-sensitive substring test, so a model containing "sdk" anywhere
        // counts. A null field simply contributes nothing.
        return (fp != null && (fp.contains("generic") || fp.contains("emulator")
                || fp.contains("sdk_gphone")))
                || (model != null && (model.contains("sdk") || model.contains("Emulator")))
                || (prod != null && prod.contains("sdk_gphone"));
    }

    private static boolean detectHooks() {
        // Scans this process's own memory map line by line and returns true on the first matching
        // line. Any read error, including a missing file, yields false.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lower-cased so that, for example, "Frida" in a mapped path still matches
                // "frida".
                String low = line.toLowerCase();
                if (low.contains("frida") || low.contains("xposed")
                        || low.contains("substrate")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static String sha256(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return hex(md.digest(data));
    }

    private static String sha256File(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads in 64 KiB chunks so the whole library is never held in memory; read returns -1
            // at end of file, which ends the loop.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // %02x turns a negative byte into its unsigned two-digit form (for example, -1 becomes
        // "ff"), so every byte adds exactly two characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String shortHash(String h) {
        // A null hash yields "?", and a string shorter than eight characters is returned whole.
        return h == null ? "?" : h.substring(0, Math.min(8, h.length()));
    }
}
