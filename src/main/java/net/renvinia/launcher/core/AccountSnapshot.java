package net.renvinia.launcher.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

/**
 * A read-only look at the hosted accounts cache — the nickname, coins and
 * diamonds of the most recently written account.
 */
public final class AccountSnapshot {
    /** Larger files are not read into memory. */
    private static final long MAX_BYTES = 4L * 1024 * 1024;

    public final String nickname;
    /** Null where the value is absent or unreadable. */
    public final Long diamonds;
    public final Long coins;

    AccountSnapshot(String nickname, Long diamonds, Long coins) {
        this.nickname = nickname;
        this.diamonds = diamonds;
        this.coins = coins;
    }

    /** The most recently written account, or null — no root, no account
     *  file, a file too large, or one that cannot be read or parsed. */
    public static AccountSnapshot read(File trustedRoot) {
        if (trustedRoot == null) return null;
        File[] files = new File(trustedRoot, "hosted-cache/accounts").listFiles();
        if (files == null) return null;
        File newest = null;
        for (File f : files) {
            String n = f.getName();
            // The single ".json" must end the name: "a.json" counts, while "a.json.json" and
            // "a.json.bak" do not.
            if (!n.endsWith(".json") || n.indexOf(".json") != n.length() - ".json".length()
                    || !f.isFile()) continue;
            // Only a strictly newer file replaces the current pick, so with equal times the first
            // file listed is kept.
            if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        }
        if (newest == null) return null;
        // The 4,194,304-byte cap also keeps the int cast of the length below in range.
        if (newest.length() > MAX_BYTES) return null;
        try {
            try (InputStream in = new FileInputStream(newest)) {
                byte[] buf = new byte[(int) newest.length()];
                int n = 0;
                while (n < buf.length) {
                    int k = in.read(buf, n, buf.length - n);
                    // If the file shrinks while being read, the loop ends early and only the n
                    // bytes read are decoded.
                    if (k <= 0) break;
                    n += k;
                }
                Map<String, Object> root = Json.object(new String(buf, 0, n, "UTF-8"));
                return new AccountSnapshot(Json.str(root, "nickname"),
                        Json.lng(root, "diamonds"), Json.lng(root, "coins"));
            }
        } catch (IOException | IllegalArgumentException e) {
            // Read or parse failures arrive here as IOException or IllegalArgumentException and
            // give null.
            return null;
        }
    }

    /** "12,345", or an em dash for a missing value. */
    public static String amount(Long value) {
        // Locale.US fixes comma grouping whatever the device locale, so 12345 gives "12,345".
        return value == null ? "\u2014" : String.format(Locale.US, "%,d", value);
    }
}
