package net.renvinia.launcher.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client-build fingerprint.
 *
 * <p><b>Hash scheme.</b>
 * {@code SHA-256("v\t1\nbuild\t{buildNumber}\n{name}\t{digest}\n...")}
 * with components in the order given and LF line endings. Components are
 * the {@link #LIB_COMPONENTS} plus {@value #ROS_BUILD_COMPONENT}. A digest
 * that cannot be computed is the fixed token {@value #ABSENT}.
 */
public final class ClientFingerprint {
    /** The native library components; the file name is looked up in the
     *  native library dir. */
    public static final String[] LIB_COMPONENTS = {
            "lib/librosreborngns.so",
            "lib/libros_gns.so",
            "lib/libclient.so",
    };
    public static final String ROS_BUILD_COMPONENT = "assets/ros_build.txt";
    /** The fixed component value of a digest that could not be computed. */
    public static final String ABSENT = "absent";

    public final String hash; // 64 hex chars
    public final Map<String, String> components;

    private ClientFingerprint(String hash, Map<String, String> components) {
        this.hash = hash;
        this.components = components;
    }

    /** Hash an explicit component set, in its iteration order. */
    public static ClientFingerprint compute(long buildNumber,
                                            LinkedHashMap<String, String> components) {
        // Build 7 with one component "a" set to "absent" gives "v\t1\nbuild\t7\na\tabsent", with
        // no trailing newline. Reordering, renaming or adding a component changes the hash.
        StringBuilder input = new StringBuilder("v\t1\nbuild\t").append(buildNumber);
        for (Map.Entry<String, String> e : components.entrySet()) {
            input.append('\n').append(e.getKey()).append('\t').append(e.getValue());
        }
        // The UTF-8 bytes of the built text are hashed. Keys and values must hold no tab or LF, or
        // two different sets could build the same input.
        return new ClientFingerprint(Sha256.of(input.toString().getBytes(Charset.forName("UTF-8"))),
                components);
    }

    /**
     * Compute over this device's files. {@code nativeDir} is the native
     * library dir; {@code rosBuildBytes} is the build asset (null when not
     * available). Missing or unreadable components take the absent token.
     */
    public static ClientFingerprint fromDevice(long buildNumber, File nativeDir,
                                               byte[] rosBuildBytes) {
        LinkedHashMap<String, String> components = new LinkedHashMap<>();
        // The key keeps the "lib/" path, but only the part after the last slash is looked up in
        // nativeDir.
        for (String name : LIB_COMPONENTS) {
            int slash = name.lastIndexOf('/');
            String file = name.substring(slash + 1);
            File f = nativeDir == null ? null : new File(nativeDir, file);
            String digest = ABSENT;
            try {
                // A null dir, a missing file or an IOException all leave the absent token.
                if (f != null && f.isFile()) digest = Sha256.of(f);
            } catch (IOException ignore) {
            }
            components.put(name, digest);
        }
        // The build asset always comes last, after the libraries.
        components.put(ROS_BUILD_COMPONENT, rosBuildBytes != null
                ? Sha256.of(rosBuildBytes) : ABSENT);
        return compute(buildNumber, components);
    }

    /** True for a 64-character hash equal to this one, ignoring case. */
    public boolean matches(String proposedFingerprint) {
        // Length is checked first, so null or any length but 64 fails before the comparison.
        return proposedFingerprint != null
                && proposedFingerprint.length() == 64
                && proposedFingerprint.equalsIgnoreCase(hash);
    }

    /** True if any of the given hashes matches. */
    public boolean matchesAny(List<String> proposedFingerprints) {
        if (proposedFingerprints == null) return false;
        for (String f : proposedFingerprints) {
            // Null items simply fail matches().
            if (matches(f)) return true;
        }
        return false;
    }

    /**
     * Checks that each OBB the manifest lists is present with the manifest's
     * exact length. Returns the first problem, or null when all OBBs check
     * out — null also when the manifest lists none.
     */
    public static String obbProblem(VersionInfo manifest, File obbDir) {
        // No manifest, no list or an empty list all mean nothing to check.
        if (manifest == null || manifest.obbs == null || manifest.obbs.isEmpty()) return null;
        for (VersionInfo.Obb obb : manifest.obbs) {
            File f = obbDir == null ? null : new File(obbDir, obb.name);
            // OBBs are checked in manifest order and the first problem ends the check. A null
            // obbDir reports the first OBB as missing.
            if (f == null || !f.isFile()) return "missing OBB " + obb.name;
            // Only the exact byte length is compared, not the contents.
            if (f.length() != obb.size) {
                return "OBB " + obb.name + " size " + f.length() + " != " + obb.size;
            }
        }
        return null;
    }
}
