package net.renvinia.protection;

import java.util.Locale;

/** The result vocabulary; see {@link #wire()} for the wire strings. */
public enum Result {
    /**
     * wire() lowercases these names, so logs and JSON use "ok", "warn" and "fail".
     */
    OK, WARN, FAIL;

    /** 'ok' / 'warn' / 'fail' — the token used on the wire and in log lines. */
    public String wire() {
        return name().toLowerCase(Locale.ROOT);
    }
}
