package net.dorrenex.launcher;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Picks the gateway hostname: the first entry of {@link #HOSTS} that resolves.
 *
 * <p>Pure logic over {@link Resolver}, so it is testable without a device.</p>
 */
public final class GatewayHosts {

    public static final int GATEWAY_PORT = 19443;

    public static final int GNS_PORT = 18445;

    /**
     * Tried in order. The first resolving name wins.
     */
    public static final String[] HOSTS = {
            "server.gateway.example",
    };

    /** Decides whether a name resolves. Injected so the selection is testable off-device. */
    public interface Resolver {
        boolean resolves(String host);
    }

    /** A one-line sink, so the selection is visible in the log but testable without Android. */
    public interface Log {
        void line(String s);
    }

    /** The default resolver: a live DNS lookup. */
    public static final Resolver DNS = new Resolver() {
        @Override public boolean resolves(String host) {
            try {
                return InetAddress.getByName(host) != null;
            } catch (UnknownHostException | SecurityException e) {
                return false;
            }
        }
    };

    private static volatile String chosen = null;

    /** The host to use; resolves through {@link #DNS} and caches the answer. */
    public static String current() {
        // This path takes no lock once a host is cached; volatile makes the value written under
        // the lock visible here.
        String c = chosen;
        return c != null ? c : pick(DNS, null);
    }

    /** Resolves once and caches. The resolver may do network I/O. */
    public static synchronized String pick(Resolver resolver, Log log) {
        // The check runs under the lock, so concurrent callers resolve at most once. Once a host
        // is cached, later resolver and log arguments are ignored.
        if (chosen == null) {
            chosen = choose(HOSTS, resolver, log);
        }
        return chosen;
    }

    /**
     * The first host that resolves, else {@code hosts[0]} so there is always something to try.
     */
    public static String choose(String[] hosts, Resolver resolver, Log log) {
        for (String h : hosts) {
            if (resolver.resolves(h)) {
                if (log != null) {
                    log.line("gateway host: " + h);
                }
                return h;
            }
            if (log != null) {
                log.line("gateway host: " + h + " does not resolve, trying the next name");
            }
        }
        if (log != null) {
            log.line("gateway host: no name resolves; using " + hosts[0]);
        }
        // Falls back to hosts[0] even though it did not resolve. An empty array throws here.
        return hosts[0];
    }

    /** The host after {@code host}, or {@code null} when it was the last. Caches the result. */
    public static synchronized String next(String host) {
        // The loop stops one short of the end, so the last host or an unknown host returns null
        // and leaves the cache unchanged.
        for (int i = 0; i + 1 < HOSTS.length; i++) {
            if (HOSTS[i].equals(host)) {
                chosen = HOSTS[i + 1];
                return chosen;
            }
        }
        return null;
    }

    public static String gatewayOrigin(String host) {
        return "https://" + host + ":" + GATEWAY_PORT;
    }

    /** Forgets the cached choice. */
    public static synchronized void reset() {
        // The next current() or pick() resolves again.
        chosen = null;
    }

    private GatewayHosts() { }
}
