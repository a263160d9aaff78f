package net.renvinia.protection.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/**
 * Looks at the apps able to draw overlays. An app whose package name matches a known cheat
 * fragment fails the check; any other overlay-capable app only produces a warning that lists
 * the packages found.
 */
public final class OverlayCheck implements Check {

    public static final String ID = "device.overlay";

    /** Package-name fragments that mark an overlay app as a cheat tool. */
    static final List<String> CHEAT_NEEDLES = Arrays.asList(
            "gameguardian", "catch_.me", "org.cheatengine", "cheatengine", "com.gl.software",
            "mobilegamehack", "gamehacker", "com.cih.game_cih", "sbtools", "aimbot", "esp",
            "com.overlay.cheat");

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        List<String> overlays = probe.overlayApps();
        // Null and empty are treated alike: no app can draw an overlay.
        if (overlays == null || overlays.isEmpty()) {
            return CheckResult.ok(ID, "no overlay apps");
        }

        List<String> cheats = new ArrayList<>();
        for (String app : overlays) {
            for (String needle : CHEAT_NEEDLES) {
                if (matches(app, needle)) {
                    cheats.add(app);
                    // One matching needle is enough; break keeps an app from being listed twice.
                    break;
                }
            }
        }

        if (!cheats.isEmpty()) {
            return CheckResult.fail(ID, "overlay cheat app: " + RootCheck.join(cheats));
        }
        return CheckResult.warn(ID, "overlay-capable app(s): " + RootCheck.join(overlays));
    }

    /**
     * Needles of five characters and longer match anywhere in the lower-cased name. Shorter
     * needles ({@code esp}) must equal a whole component of the name, split on dots,
     * underscores and hyphens.
     */
    static boolean matches(String pkg, String needle) {
        String lower = pkg.toLowerCase(Locale.ROOT);
        // The five-character threshold exists for esp: com.foo.esp matches, but com.response does
        // not, even though it contains esp.
        if (needle.length() >= 5) {
            return lower.contains(needle);
        }
        // The pattern treats runs of separators as one, so a.__b splits into a and b.
        for (String component : lower.split("[._\\-]+")) {
            if (component.equals(needle)) {
                return true;
            }
        }
        return false;
    }
}
