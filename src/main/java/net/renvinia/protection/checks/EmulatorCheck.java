/*
 * Builds a list of named signals from six build fields and two qemu system properties; each signal
 * is added when its own pattern matches. With no signals the device passes as physical. With one
 * or more signals the result is only a warning, never a failure, and it lists the signals in the
 * order they were tested.
 */
package net.renvinia.protection.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/**
 * Warns when the device looks like an emulator rather than a physical handset.
 */
public final class EmulatorCheck implements Check {

    public static final String ID = "device.emulator";

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        List<String> signals = new ArrayList<>();

        // lower turns a missing field into "", so the tests below never meet null and an absent
        // field matches nothing.
        String fingerprint = lower(probe.buildField("FINGERPRINT"));
        String model = lower(probe.buildField("MODEL"));
        String product = lower(probe.buildField("PRODUCT"));
        String hardware = lower(probe.buildField("HARDWARE"));
        String manufacturer = lower(probe.buildField("MANUFACTURER"));
        String brand = lower(probe.buildField("BRAND"));

        // Only the fingerprint and brand tests require a "generic" prefix; the other tests use
        // substrings.
        if (fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || fingerprint.contains("sdk_gphone")) {
            signals.add("fingerprint");
        }
        if (model.contains("emulator") || model.contains("android sdk built for")
                || model.contains("sdk_gphone")) {
            signals.add("model");
        }
        // "sdk" must be the whole product name, while the other product patterns may appear
        // anywhere in it.
        if (product.contains("sdk_gphone") || product.equals("sdk")
                || product.contains("emulator") || product.contains("vbox")) {
            signals.add("product");
        }
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")) {
            signals.add("hardware");
        }
        if (manufacturer.contains("genymotion")) {
            signals.add("manufacturer");
        }
        if (brand.startsWith("generic")) {
            signals.add("brand");
        }
        // Only the exact value "1" counts; "0", an empty value and a missing property add nothing.
        if ("1".equals(probe.systemProperty("ro.kernel.qemu"))
                || "1".equals(probe.systemProperty("ro.boot.qemu"))) {
            signals.add("qemu");
        }

        // For example, hardware "ranchu" together with ro.kernel.qemu=1 gives a warning listing
        // hardware, then qemu.
        return signals.isEmpty()
                ? CheckResult.ok(ID, "physical device")
                : CheckResult.warn(ID, "emulator (" + RootCheck.join(signals) + ")");
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
