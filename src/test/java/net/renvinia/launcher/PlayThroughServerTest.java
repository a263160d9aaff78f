/*
 * Runs LauncherActivity end to end against an AccountServer on loopback. up installs the key store
 * provider, starts a fresh server over a temp directory and points renvinia.api at it, and down
 * stops it. Tests drive the screen with type and the LauncherActivityTest helpers, then wait with
 * until for text to appear. They read or change the server's accounts map directly to set up and
 * check play state.
 */
package net.renvinia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.netease.neox.Client;

import net.renvinia.stubs.AccountServer;
import net.renvinia.stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PlayThroughServerTest {
    /**
     * A new server is made before each test, so accounts, sessions and tickets never carry over
     * between tests.
     */
    AccountServer server;

    @Before public void up() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new AccountServer(Files.createTempDirectory("stub").toFile());
        // This is set before any activity is built, so the launcher talks to this server's
        // ephemeral port.
        System.setProperty("renvinia.api", server.origin());
    }

    @After public void down() {
        server.close();
    }

    /**
     * Idles the main looper and rechecks the screen text up to 200 times, 50 ms apart (about ten
     * seconds), because server replies come over real HTTP after the click returns. On timeout the
     * error includes the whole screen text.
     */
    static void until(LauncherActivity a, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (LauncherActivityTest.text(a).contains(text)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("never showed " + text + ":\n" + LauncherActivityTest.text(a));
    }

    /**
     * Assumes the first two EditTexts are username and password, in that order.
     */
    static void type(LauncherActivity a, String name, String password) {
        List<EditText> fields = new ArrayList<>();
        for (View v : LauncherActivityTest.views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof EditText) fields.add((EditText) v);
        }
        fields.get(0).setText(name);
        fields.get(1).setText(password);
    }

    @Test public void signInThenPlayStartsTheGameOnceAndKeepsTheSession() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        type(a, "bob", "password1");
        LauncherActivityTest.button(a, "Sign in").performClick();
        // bob has no account yet, so the server's /v1/login answers 401 with exactly this message.
        until(a, "Wrong username or password.");

        // Putting the account straight into the server's map lets the next click sign in, without
        // registration and its 428 captcha step.
        server.accounts.put("bob", new AccountServer.Account("bob", "password1"));
        LauncherActivityTest.button(a, "Sign in").performClick();
        until(a, "Signed in as bob");

        LauncherActivityTest.button(a, "PLAY").performClick();
        until(a, "Game started.");
        // Started activities are popped until one targets GameLauncher.GAME_ACTIVITY, skipping any
        // others the launcher started first. Its data URI is expected to use the rosmobile scheme.
        Intent game = Shadows.shadowOf(a).getNextStartedActivity();
        while (game != null && !GameLauncher.GAME_ACTIVITY.equals(game.getComponent().getClassName())) {
            game = Shadows.shadowOf(a).getNextStartedActivity();
        }
        assertEquals("rosmobile", game.getData().getScheme());
        // The launcher is expected to keep a per-account file under hosted-cache/accounts in its
        // files directory.
        assertTrue(new File(a.getFilesDir(), "hosted-cache/accounts/bob.json").isFile());

        // A second launcher in the same process restores the sealed session.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        until(again, "Signed in as bob");
    }

    @Test public void playAfterTheGameClientFinishedGetsANewTicket() throws Exception {
        server.accounts.put("bob", new AccountServer.Account("bob", "password1"));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        type(a, "bob", "password1");
        LauncherActivityTest.button(a, "Sign in").performClick();
        until(a, "Signed in as bob");
        // The exit watch is armed once per process; this test's application needs its own.
        java.lang.reflect.Field watching = GameLease.class.getDeclaredField("watching");
        watching.setAccessible(true);
        watching.setBoolean(null, false);
        GameLauncher.started = false;
        LauncherActivityTest.button(a, "PLAY").performClick();
        until(a, "Game started.");
        // Opening and finishing a Client activity plays the game window closing. The launcher's
        // exit watch is then expected to call /v1/game/close, which clears playing on the server.
        ActivityController<Client> game = Robolectric.buildActivity(Client.class).create();
        game.get().finish();
        game.destroy();
        // Polls up to 100 × 50 ms for playing to turn false. The next PLAY must then get a fresh
        // ticket, and the server's /v1/tickets sets playing true again.
        for (int i = 0; i < 100 && server.accounts.get("bob").playing; i++) Thread.sleep(50);
        assertTrue(!server.accounts.get("bob").playing);
        LauncherActivityTest.button(a, "PLAY").performClick();
        until(a, "Game started.");
        assertTrue(server.accounts.get("bob").playing);
    }

    @Test public void secondTicketWhileOpenIsAlreadyPlaying() throws Exception {
        server.accounts.put("ann", new AccountServer.Account("ann", "password1"));
        // With ann already marked playing, the server answers /v1/tickets with 409. The launcher
        // is expected to show this as already playing on another device.
        server.accounts.get("ann").playing = true;
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        type(a, "ann", "password1");
        LauncherActivityTest.button(a, "Sign in").performClick();
        until(a, "Signed in as ann");
        GameLauncher.started = false;
        LauncherActivityTest.button(a, "PLAY").performClick();
        until(a, "already playing on another device");
    }
}
