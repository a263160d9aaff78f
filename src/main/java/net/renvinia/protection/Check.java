package net.renvinia.protection;

/** A single device check. */
public interface Check {
    /** Stable id, e.g. "signature"; ids starting with "native." are reserved. */
    String id();

    /**
     * The result's id must equal id(), or Protection records a warning in its place.
     */
    CheckResult run(DeviceProbe probe);
}
