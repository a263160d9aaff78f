package net.renvinia.protection;

import java.util.Locale;

/**
 * What the launcher does about a finding: allow, warn, or block.
 * Ids in {@link Policy#NEVER_BLOCK} are demoted from block to warn.
 */
public enum Action {
    /**
     * wire() lowercases these names, so renaming a constant changes the policy and wire strings.
     */
    ALLOW, WARN, BLOCK;

    /** 'allow' / 'warn' / 'block' — the form policy lines and wire values use. */
    public String wire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Case-insensitive match after trimming; anything else returns null (a parse error), never a default. */
    static Action parse(String s) {
        // A null argument throws; Policy only passes the text after '='.
        switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "allow": return ALLOW;
            case "warn":  return WARN;
            case "block": return BLOCK;
            default:      return null;
        }
    }
}
