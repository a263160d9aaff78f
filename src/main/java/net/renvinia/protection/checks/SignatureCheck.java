/*
 * Compares every signer digest the probe reports against a list of expected SHA-256 values given
 * at construction. A missing configuration or an unreadable signer only warns. Any signer outside
 * the expected set fails the check, and passing requires that every reported signer is expected.
 */
package net.renvinia.protection.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/**
 * Confirms this build was signed with an expected key.
 *
 * <p>The expected SHA-256 values are passed in as configuration; they are normalised to
 * lower case without colons.</p>
 */
public final class SignatureCheck implements Check {

    public static final String ID = "app.signature";

    /**
     * Holds the normalised expected digests; null and blank entries are dropped.
     */
    private final List<String> expected = new ArrayList<>();

    public SignatureCheck(List<String> expectedSha256) {
        if (expectedSha256 != null) {
            for (String e : expectedSha256) {
                // For example, " AB:CD " becomes "abcd".
                String n = e == null ? "" : e.trim().toLowerCase(Locale.ROOT).replace(":", "");
                if (!n.isEmpty()) {
                    expected.add(n);
                }
            }
        }
    }

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        // Without a configured signer the check cannot pass.
        if (expected.isEmpty()) {
            return CheckResult.warn(ID, "no expected signer configured");
        }
        List<String> actual = probe.signerSha256();
        if (actual == null || actual.isEmpty()) {
            return CheckResult.warn(ID, "signer unreadable");
        }
        // Reported signers are only lower-cased, not stripped of colons, so they match only if the
        // probe returns plain hex. The first unexpected signer ends the loop.
        for (String signer : actual) {
            if (!expected.contains(signer.toLowerCase(Locale.ROOT))) {
                return CheckResult.fail(ID, "signature mismatch: " + abbreviate(signer));
            }
        }
        // The message names only the first signer, even when several were checked.
        return CheckResult.ok(ID, "signer " + abbreviate(actual.get(0)));
    }

    static String abbreviate(String hex) {
        if (hex == null) {
            return "?";
        }
        // A 64-character digest is shown as its first 16 characters followed by "...".
        return hex.length() > 16 ? hex.substring(0, 16) + "..." : hex;
    }
}
