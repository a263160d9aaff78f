package net.renvinia.launcher.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * version.json — the manifest the launcher updates itself from.
 *
 *   {"build":10000018,
 *    "apk":"drebin-release.apk", "size":40000000, "sha256":"...",
 *    "min":0,
 *    "client_fp":["SHA-256 of client DER cert", ...],
 *    "obbs":[{"name":"main.11.packageid.obb","size":1395683723,"sha256":"..."}],
 *    "notes":"..."}
 *
 * {@code apk} is the payload filename relative to the base URL — never a URL or a path.
 *
 * Parsing is STRICT about the fields the updater acts on: a manifest with a missing/short
 * hash, an unsafe filename, or an oversized size is REJECTED rather than half-trusted.
 */
public final class VersionInfo {
    /** Lowercase hex SHA-256. */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * A SAFE payload filename: a bare leaf (the matcher allows no '/', so a path can't match)
     * with an .apk extension.
     */
    private static final Pattern APK_NAME = Pattern.compile("[A-Za-z0-9._-]{1,128}\\.apk");

    /** A safe OBB filename — same leaf-only rule, .obb extension. */
    private static final Pattern OBB_NAME = Pattern.compile("[A-Za-z0-9._-]{1,128}\\.obb");

    /** Sanity cap on the advertised APK size (2 GiB). */
    public static final long MAX_APK_BYTES = 2L << 30;

    /**
     * After parse this is always > 0.
     */
    public final long build;
    public final String apk;
    public final long size;

    /** Lowercase hex. */
    public final String sha256;

    /** Minimum required build; 0 = no minimum. */
    public final long min;

    public final String notes;

    /** Acceptable client-signer SHA-256 certificate fingerprints, lowercase hex. */
    public final List<String> clientFps;

    /** The OBBs of this release, in manifest order — empty = APK-only release. */
    public final List<Obb> obbs;

    /** One OBB item this release expects. */
    public static final class Obb {
        public final String name;
        public final long size;
        public final String sha256;

        Obb(String name, long size, String sha256) {
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private VersionInfo(long build, String apk, long size, String sha256, long min,
                        String notes, List<String> clientFps, List<Obb> obbs) {
        this.build = build;
        this.apk = apk;
        this.size = size;
        this.sha256 = sha256;
        this.min = min;
        this.notes = notes;
        this.clientFps = clientFps;
        this.obbs = obbs;
    }

    private static void addFp(List<String> fps, Object fp) {
        if (!(fp instanceof String)) return;
        String v = ((String) fp).toLowerCase(Locale.ROOT);
        // Non-string or malformed fingerprints are dropped silently. Duplicates collapse after
        // lowercasing, so "AB.." and "ab.." count once. An absent client_fp gives an empty list.
        if (SHA256.matcher(v).matches() && !fps.contains(v)) fps.add(v);
    }

    @SuppressWarnings("unchecked")
    public static VersionInfo parse(String text) {
        Map<String, Object> m = Json.object(text);
        Long build = Json.lng(m, "build");
        Long size = Json.lng(m, "size");
        Long min = Json.lng(m, "min");
        String apk = Json.str(m, "apk");
        String sha256 = Json.str(m, "sha256");
        String notes = Json.str(m, "notes");

        if (build == null || build <= 0) throw new IllegalArgumentException("version.json: bad build");
        // The pattern admits dots, so ".." is rejected separately: "a..apk" matches APK_NAME but
        // fails here.
        if (apk == null || !APK_NAME.matcher(apk).matches() || apk.contains("..")) {
            throw new IllegalArgumentException("version.json: bad apk name");
        }
        // 2L << 30 = 2,147,483,648 bytes. A size equal to that passes; one byte more fails.
        if (size == null || size <= 0 || size > MAX_APK_BYTES) {
            throw new IllegalArgumentException("version.json: bad size");
        }
        // Uppercase hex is accepted here and stored lowercased below.
        if (sha256 == null || !SHA256.matcher(sha256.toLowerCase(Locale.ROOT)).matches()) {
            throw new IllegalArgumentException("version.json: bad sha256");
        }

        List<String> fps = new ArrayList<>();
        Object fp = m.get("client_fp");
        // client_fp may be a single string or an array; any other type yields no fingerprints.
        if (fp instanceof List) {
            for (Object o : (List<Object>) fp) addFp(fps, o);
        } else {
            addFp(fps, fp);
        }

        List<Obb> obbs = new ArrayList<>();
        Object o = m.get("obbs");
        if (o instanceof List) {
            for (Object item : (List<Object>) o) {
                // Non-object entries are skipped like malformed ones.
                if (!(item instanceof Map)) continue;
                Map<String, Object> e = (Map<String, Object>) item;
                String name = Json.str(e, "name");
                Long oSize = Json.lng(e, "size");
                String oSha = Json.str(e, "sha256");
                // A malformed or unsafe entry is dropped rather than failing the whole manifest.
                if (name == null || !OBB_NAME.matcher(name).matches() || name.contains("..")) continue;
                if (oSize == null || oSize <= 0) continue;
                obbs.add(new Obb(name, oSize, oSha == null ? "" : oSha.toLowerCase(Locale.ROOT)));
            }
        }

        // min defaults to 0 (no floor) and notes to "", so neither field is ever null.
        return new VersionInfo(build, apk, size, sha256.toLowerCase(Locale.ROOT),
                min != null ? min : 0L, notes != null ? notes : "",
                Collections.unmodifiableList(fps), Collections.unmodifiableList(obbs));
    }

    /**
     * Newer means greater; equal is not an update; lower is treated as no update rather
     * than a command to downgrade.
     */
    public static int compareBuilds(long a, long b) {
        return Long.compare(a, b);
    }

    /** Newer by build than the running version; an unknown (0) current build is never updated. */
    public boolean isUpdateFor(long currentBuild) {
        // For example, build 10000018 against current 10000017 gives true; against 10000018 or 0
        // it gives false.
        return currentBuild > 0 && compareBuilds(build, currentBuild) > 0;
    }

    /** A floor applies only when it is explicit (min > 0). */
    public boolean belowMinimum(long currentBuild) {
        // For example, min 10000010 with current 10000009 is below; min 0 never is.
        return min > 0 && compareBuilds(currentBuild, min) < 0;
    }

    public String apkUrl(String baseUrl) {
        return Urls.folder(baseUrl) + apk;
    }

    /** Numeric own-build value; non-numeric or over-long means "unknown" (0). */
    public static long parseOwnBuild(String incremental) {
        if (incremental == null) return 0;
        String s = incremental.trim();
        // At most 18 digits keeps Long.parseLong below overflow, since Long.MAX_VALUE has 19. For
        // example "10000018" gives 10000018, " 42 " gives 42, "1.0" gives 0.
        if (s.isEmpty() || s.length() > 18) return 0;
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return 0;
        return Long.parseLong(s);
    }
}
