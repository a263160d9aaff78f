package net.renvinia.protection.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvinia.protection.Check;
import net.renvinia.protection.CheckResult;
import net.renvinia.protection.DeviceProbe;

/**
 * Looks for a rooted device: su binaries, Magisk and SuperSU files and apps, and a test-keys
 * or insecure build.
 */
public final class RootCheck implements Check {

    public static final String ID = "device.root";

    static final List<String> FILES = Arrays.asList(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk",
            "/system/bin/magisk",
            "/data/adb/magisk",
            "/sbin/.magisk");

    static final List<String> PACKAGES = Arrays.asList(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su");

    @Override public String id() { return ID; }

    @Override
    public CheckResult run(DeviceProbe probe) {
        List<String> hits = new ArrayList<>();
        for (String file : FILES) {
            if (probe.fileExists(file)) {
                hits.add(file);
            }
        }
        for (String pkg : PACKAGES) {
            if (probe.packageInstalled(pkg)) {
                hits.add(pkg);
            }
        }
        String tags = probe.buildField("TAGS");
        if (tags != null && tags.contains("test-keys")) {
            hits.add("test-keys");
        }
        // ro.secure must be exactly 0; an absent property never counts.
        if ("0".equals(probe.systemProperty("ro.secure"))) {
            hits.add("ro.secure=0");
        }
        return hits.isEmpty()
                ? CheckResult.ok(ID, "not rooted")
                : CheckResult.fail(ID, "root: " + join(hits));
    }

    /** Items joined with ", ". */
    public static String join(List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) out.append(", ");
            out.append(item);
        }
        return out.toString();
    }
}
