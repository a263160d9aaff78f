package net.renvinia.protection;

import java.util.List;

/**
 * The boundary for anything a check would otherwise reach for itself; it makes the
 * primitives a check uses explicit and injectable.
 */
public interface DeviceProbe {
    /** Returns the contents, or null if the file cannot be opened/read. */
    String readFile(String path, int maxBytes);

    boolean fileExists(String path);

    /** True when something accepts connections on the given local port. */
    boolean localPortOpen(int port);

    /** Value of the named Build field. */
    String buildField(String fieldName);

    /** Installer package for the launcher; null/"" when unknown. */
    String installerPackage();

    /** Packages drawing over other apps. */
    List<String> overlayApps();

    List<String> processDirs();

    boolean packageInstalled(String pkg);

    /** Whether the launcher itself is debuggable. */
    boolean appDebuggable();

    boolean debuggerAttached();

    /** True when the named class can be loaded in this process. */
    boolean classLoadable(String name);

    /** SHA-256 (lowercase hex) of each launcher signer certificate. */
    List<String> signerSha256();

    /** System property value; null when unavailable. */
    String systemProperty(String key);

    /**
     * Interface constants are implicitly public static final; this is the current process's /proc
     * directory.
     */
    String SELF = "/proc/self";
}
