/*
 * Checks that native check results reach a ProtectionReport and GuardService. drainOrRun is
 * expected to give two results with source native, and the report JSON must name native.tracer.
 * queueReport is expected to count the reports queued, and startGameTick should write a result
 * file that GuardService.gameResults reads back.
 */
package net.renvinia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renvinia.protection.CheckResult;
import net.renvinia.protection.ProtectionReport;

@RunWith(RobolectricTestRunner.class)
public class NativeProtectionTest {

    @Test public void nativeResultsReachTheReportAndTheGuard() throws Exception {
        List<CheckResult> results = NativeProtection.drainOrRun();
        assertEquals(2, results.size());
        assertEquals("native.tracer", results.get(0).id);
        assertEquals("native", results.get(0).source);
        ProtectionReport report = ProtectionService.create().run(new AndroidDeviceProbe(
                RuntimeEnvironment.getApplication()), results);
        assertTrue(report.toJson().contains("\"native.tracer\""));

        // The same JSON queued twice is expected to give 1 and then 2, so repeats are counted, not
        // merged.
        assertEquals(1, NativeProtection.queueReport(report.toJson()));
        assertEquals(2, NativeProtection.queueReport(report.toJson()));
        assertTrue(NativeProtection.reportCompiled());

        Context app = RuntimeEnvironment.getApplication();
        File file = NativeProtection.resultFile(app);
        NativeProtection.startGameTick(app, 1);
        // Waits up to 50 × 100 ms, five seconds, for the tick to create the file.
        for (int i = 0; i < 50 && !file.isFile(); i++) Thread.sleep(100);
        List<CheckResult> game = GuardService.gameResults(file, 30);
        assertEquals("native.maps", game.get(1).id);
        // Setting the modified time 200 seconds back makes gameResults, given the same 30, lead
        // with native.game instead of the file's own entries. This shows that an old file is
        // treated differently from a fresh one.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 200_000));
        assertEquals("native.game", GuardService.gameResults(file, 30).get(0).id);
    }
}
