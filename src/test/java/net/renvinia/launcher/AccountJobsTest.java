package net.renvinia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import net.renvinia.launcher.core.Json;
import net.renvinia.stubs.AccountServer;
import net.renvinia.stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    AccountServer server;
    File files;

    @Before public void up() throws Exception {
        AndroidKeyStoreProvider.install();
        files = Files.createTempDirectory("stub").toFile();
        server = new AccountServer(files);
        System.setProperty("renvinia.api", server.origin());
    }

    @After public void down() {
        server.close();
    }

    static void waitFor(LauncherActivity a, String text) throws InterruptedException {
        PlayThroughServerTest.until(a, text);
    }

    /** A new launcher with bob's account on the server, his sign-in pressed. */
    LauncherActivity signInBob() {
        server.accounts.put("bob", new AccountServer.Account("bob", "password1"));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        PlayThroughServerTest.type(a, "bob", "password1");
        LauncherActivityTest.button(a, "Sign in").performClick();
        return a;
    }

    /** Fills the sign-up form, presses Create account and answers the check's probe. */
    LauncherActivity signUp(String probe) throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<EditText> f = new ArrayList<>();
        for (View v : LauncherActivityTest.views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof EditText) f.add((EditText) v);
        }
        f.get(0).setText("Neo_1");
        f.get(1).setText("password123");
        f.get(2).setText("password123");
        Dialog before = ShadowDialog.getLatestDialog();
        LauncherActivityTest.button(a, "Create account").performClick();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (probe == null) return a;
        String challenge = server.challenges.keySet().iterator().next();
        if (probe.contains("200")) server.challenges.put(challenge, true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        for (View v : LauncherActivityTest.views(d.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof WebView) {
                Shadows.shadowOf((WebView) v).getLastEvaluatedJavascriptCallback()
                        .onReceiveValue(Json.quote(probe));
            }
        }
        return a;
    }

    @Test public void captchaPassRegistersAndTakenNameIsRefused() throws Exception {
        server.accounts.put("neo_1", new AccountServer.Account("neo_1", "other-pass"));
        LauncherActivity a = signUp("{\"verify\":{\"status\":200,\"ok\":true,\"error\":\"\"},\"status\":\"\"}");
        waitFor(a, "That username is taken.");
        server.accounts.clear();
        a = signUp("{\"verify\":{\"status\":200,\"ok\":true,\"error\":\"\"},\"status\":\"\"}");
        waitFor(a, "Signed in as neo_1");
        assertEquals("password123", server.accounts.get("neo_1").password);
    }

    @Test public void captchaExpiryAndCancelAreShown() throws Exception {
        LauncherActivity a = signUp("{\"verify\":{\"status\":410,\"ok\":false,\"error\":\"\"},\"status\":\"\"}");
        waitFor(a, "The security check expired.");
        a = signUp(null);
        ShadowDialog.getLatestDialog().cancel();
        waitFor(a, "Sign-up cancelled.");
    }

    @Test public void accountScreenShowsHostedStateAndLogOutEndsTheSession() throws Exception {
        LauncherActivity a = signInBob();
        waitFor(a, "Signed in as bob");
        GameLauncher.started = false;
        LauncherActivityTest.button(a, "PLAY").performClick();
        waitFor(a, "Game started.");
        LauncherActivityTest.button(a, "Account").performClick();
        waitFor(a, "Coins: 1,000");
        assertTrue(LauncherActivityTest.text(a).contains("Diamonds: 50"));
        File adapter = new File(a.getFilesDir(), "hosted-state-adapter.json");
        long port = Json.lng(Json.object(new String(Files.readAllBytes(adapter.toPath()), "UTF-8")), "port");
        LauncherActivityTest.button(a, "Log out").performClick();
        waitFor(a, "Logged out.");
        assertTrue(server.sessions.isEmpty());
        try {
            new java.net.Socket("127.0.0.1", (int) port).close();
            throw new AssertionError("the old session's broker still answers");
        } catch (java.net.ConnectException stopped) { }
        // The next full PLAY, by another account, starts a broker for that session.
        server.accounts.put("ann", new AccountServer.Account("ann", "password1"));
        PlayThroughServerTest.type(a, "ann", "password1");
        LauncherActivityTest.button(a, "Sign in").performClick();
        waitFor(a, "Signed in as ann");
        GameLauncher.started = false;
        LauncherActivityTest.button(a, "PLAY").performClick();
        waitFor(a, "Game started.");
        assertTrue(new String(Files.readAllBytes(adapter.toPath()), "UTF-8").contains("\"profile\":\"ann\""));
    }

    @Test public void updateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Files.write(new File(files, "update.apk").toPath(), new byte[] {1, 2, 3, 4});
        LauncherActivity a = signInBob();
        waitFor(a, "Fixes and improvements.");
        assertTrue(LauncherActivityTest.button(a, "PLAY").isEnabled());
        LauncherActivityTest.button(a, "Update").performClick();
        waitFor(a, "Update downloaded.");
        Intent install = Shadows.shadowOf(a).getNextStartedActivity();
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
            install = Shadows.shadowOf(a).getNextStartedActivity();
        }
        assertEquals(UpdateApkProvider.MIME, install.getType());
        assertEquals("content://net.renvinia.launcher.renvinia.update/update.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void settingsPresetIsSavedToTheGameFiles() throws Exception {
        LauncherActivity a = signInBob();
        waitFor(a, "Signed in as bob");
        File json = new File(GameSettings.gameRoot(a), "Documents/" + GameSettings.FILE);
        assertTrue(json.getParentFile().mkdirs());
        Files.write(json.toPath(), "{\n    \"GRAPHIC_LEVEL\" : 1\n}".getBytes("UTF-8"));
        LauncherActivityTest.button(a, "Game settings").performClick();
        LauncherActivityTest.button(a, "Max quality").performClick();
        assertTrue(LauncherActivityTest.text(a).contains("Preset: Max quality"));
        LauncherActivityTest.button(a, "Save").performClick();
        waitFor(a, "Settings saved.");
        GameSettings saved = GameSettings.load(a);
        assertEquals(2, saved.matchingPreset());
    }

    @Test public void gameLoginGoesBackToTheGameOnceSignedIn() throws Exception {
        server.accounts.put("bob", new AccountServer.Account("bob", "password1"));
        GameBridge.loginRequested = true;
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, new Intent()
                .putExtra(GameBridge.EXTRA_REASON, GameBridge.REASON_GAME_LOGIN)).setup().get();
        PlayThroughServerTest.type(a, "bob", "password1");
        LauncherActivityTest.button(a, "Sign in").performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = Shadows.shadowOf(a).getNextStartedActivity();
        }
        assertEquals(GameLauncher.GAME_CLIENT, next.getComponent().getClassName());
        assertTrue(!GameBridge.loginRequested);
        waitFor(a, "Signed in as bob");
    }

    @Test public void belowMinimumKeepsPlayShut() throws Exception {
        Files.write(new File(files, "update.apk").toPath(), new byte[] {1, 2, 3, 4});
        server.updateMin = 2026101127L;
        LauncherActivity a = signInBob();
        waitFor(a, "This version is too old.");
        assertTrue(!LauncherActivityTest.button(a, "PLAY").isEnabled());
    }
}
