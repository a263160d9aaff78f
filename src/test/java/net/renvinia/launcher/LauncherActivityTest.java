/*
 * Drives LauncherActivity under Robolectric by walking its view tree: text gathers the text of the
 * screen, and button finds a Button by its label. The tests type into the EditTexts, click, and
 * then match on the gathered text. One test checks the sign-in form's messages. One checks that a
 * block message passed in the launch Intent shows its reason and leaves no PLAY button. The last
 * forces SDK_INT to 32 and checks that ManualShotService's capture receiver sits behind a
 * signature-level permission yet still gets the app's own broadcast.
 */
package net.renvinia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.renvinia.protection.CheckResult;
import net.renvinia.stubs.StartLauncher;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Every caller passes a fresh ArrayList as out, so no list is shared between walks.
     */
    static List<View> views(View v, List<View> out) {
        return StartLauncher.views(v, out);
    }

    /**
     * Buttons and EditTexts extend TextView, so labels and typed text are joined in too, one per
     * line. This is why the tests use contains on the whole string.
     */
    static String text(LauncherActivity a) {
        StringBuilder s = new StringBuilder();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        }
        return s.toString();
    }

    /**
     * contentEquals compares the label with the CharSequence from getText, which need not be a
     * String. The first match in walk order wins. No match throws AssertionError, so a test fails
     * at the lookup and not later on a null.
     */
    static Button button(LauncherActivity a, String label) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + label);
    }

    @Test public void startsOnSignInAndChecksTheFormFirst() {
        // apiOrigin is expected to read the renvinia.api system property, as the next line
        // asserts.
        System.setProperty("renvinia.api", "http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", LauncherActivity.apiOrigin());
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(text(a).contains("Sign in"));
        List<EditText> fields = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof EditText) fields.add((EditText) v);
        }
        // The field order is assumed: first the username, then the password, then a third field
        // whose differing value at 71 is expected to give a do not match message. The one-letter
        // name x is expected to give a message containing Use 3.
        fields.get(0).setText("x");
        fields.get(1).setText("password1");
        button(a, "Sign in").performClick();
        // Runs any work the click posted to the main thread, so its message is on screen before
        // the text is read.
        ShadowLooper.idleMainLooper();
        assertTrue(text(a).contains("Use 3"));
        fields.get(0).setText("bob_1");
        fields.get(2).setText("other-pass");
        // No looper idle follows this click, so the mismatch message must be set within the click
        // itself.
        button(a, "Create account").performClick();
        assertTrue(text(a).contains("do not match"));
    }

    @Test public void blockedIntentShowsTheBlockAndNoPlay() {
        // The intent carries, under GameBridge.EXTRA_BLOCKED, the message
        // ProtectionService.blockMessage builds from a failed check. The screen is expected to
        // show the check id with its detail in parentheses.
        android.content.Intent i = new android.content.Intent()
                .putExtra(GameBridge.EXTRA_BLOCKED, ProtectionService.blockMessage(
                        CheckResult.fail("device.hooks", "frida")));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, i).setup().get();
        assertTrue(text(a).contains("device.hooks (frida)"));
        // Scans the views directly instead of calling button, because button throws when the label
        // is absent.
        boolean play = false;
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof Button && "PLAY".contentEquals(((Button) v).getText())) play = true;
        }
        assertFalse(play);
    }

    @Test public void belowApi33OnlyThisAppsSignatureReachesTheInGameCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The static registered flag is reset to false so that this test's start behaves as in a
        // fresh process, whatever earlier tests in the same JVM did.
        java.lang.reflect.Field registered = ManualShotService.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 only around start and is restored in finally. This takes the
        // below-33 registration path while later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            ManualShotService.start(app, "http://127.0.0.1:1", "token", "hwid", "run");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Keeps the broadcastPermission of the registered receiver whose filter has
        // GuardService.ACTION_CAPTURE.
        String permission = null;
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(GuardService.ACTION_CAPTURE)) permission = w.broadcastPermission;
        }
        // With signature protection, only apps signed with the same key may send to that receiver.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                app.getPackageManager().getPermissionInfo(permission, 0).protectionLevel);
        // The guard's own capture order still arrives.
        app.sendBroadcast(new Intent(GuardService.ACTION_CAPTURE).setPackage(app.getPackageName())
                .putExtra(GuardService.EX_ID, "s1"));
        ShadowLooper.idleMainLooper();
        // The log line may come after the idle, so the logs are polled up to 50 times, 50 ms apart
        // (about 2.5 seconds), for a line starting capture id=s1.
        boolean heard = false;
        for (int i = 0; i < 50 && !heard; i++) {
            for (ShadowLog.LogItem l : ShadowLog.getLogs()) heard |= l.msg.startsWith("capture id=s1");
            Thread.sleep(50);
        }
        assertTrue(heard);
    }
}
