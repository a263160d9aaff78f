package net.renvinia.launcher.core;

import java.net.URI;
import java.util.Locale;

/** URL helpers that keep the TLS-only rule in one place. */
public final class Urls {
    private Urls() {
    }

    /** Ensure a base URL ends with one path slash. */
    public static String folder(String base) {
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Return the URL unchanged only for allowed schemes. Plaintext is permitted solely for
     * local test hosts.
     */
    public static String requireAllowed(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad URL: " + url);
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // Relative or hostless URIs are refused before the scheme check. This includes any that
        // java.net.URI parses without a server-based host.
        if (host.isEmpty()) throw new IllegalArgumentException("no host: " + url);
        if (!scheme.equals("https") && !(scheme.equals("http") && isTestHost(host))) {
            throw new IllegalArgumentException("refusing non-https URL: " + url);
        }
        return url;
    }

    public static boolean isTestHost(String host) {
        // This is an exact, case-sensitive match, so callers must pass the host already
        // lowercased, as requireAllowed does.
        return host.equals("10.0.2.2") || host.equals("127.0.0.1") || host.equals("localhost");
    }
}
