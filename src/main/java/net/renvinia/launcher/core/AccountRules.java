/*
 * Checks account-form input; each check returns a message or null, and formProblem runs the
 * username, password and confirmation checks in turn, stopping at the first message.
 */
package net.renvinia.launcher.core;

import java.util.Locale;
import java.util.regex.Pattern;

/** Credential checks for the account forms; each returns a readable problem
 *  or null when the input is fine. */
public final class AccountRules {
    /**
     * matches() needs the whole normalized name to fit: one letter or digit, then 2 to 31 more
     * that may also be underscore or hyphen, giving 3 to 32 in all.
     */
    private static final Pattern USERNAME = Pattern.compile("[a-z0-9][a-z0-9_-]{2,31}");

    private AccountRules() {}

    public static String normalizeUsername(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    public static String usernameProblem(String raw) {
        return USERNAME.matcher(normalizeUsername(raw)).matches()
                ? null
                : "Use 3\u201332 letters, numbers, underscores or hyphens for your username (start with a letter or number).";
    }

    public static String passwordProblem(String raw) {
        // Counts code points, so a character stored as two chars counts once toward the 8 to 128
        // limit; null counts as zero and fails.
        int len = raw == null ? 0 : raw.codePointCount(0, raw.length());
        return len >= 8 && len <= 128 ? null : "Choose a password with 8\u2013128 characters.";
    }

    public static String confirmProblem(String password, String confirmation) {
        return password != null && password.equals(confirmation)
                ? null
                : "The two passwords do not match.";
    }

    public static String formProblem(String username, String password, String confirmation) {
        String problem = usernameProblem(username);
        if (problem == null) problem = passwordProblem(password);
        if (problem == null) problem = confirmProblem(password, confirmation);
        return problem;
    }
}
