/*
 * The start command here: runs the stand-in account server and the launcher in Robolectric,
 * its host on this machine, with renvinia.api pointing at that server, and prints the first
 * screen. With -Dstart.user=NAME -Dstart.password=PW it then signs up through the security
 * check, signs in and presses PLAY, printing each screen up to the stand-in game's window.
 */
package net.renvinia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.renvinia.launcher.LauncherActivity;
import net.renvinia.launcher.core.HttpJson;
import net.renvinia.launcher.core.Json;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    public static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static String screen(Activity a) {
        StringBuilder s = new StringBuilder();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof Button) s.append("[").append(((Button) v).getText()).append("]\n");
            else if (v instanceof EditText) s.append("<").append(((EditText) v).getHint()).append(">\n");
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                s.append(((TextView) v).getText()).append('\n');
            }
        }
        return s.toString();
    }

    static void settle(Activity a, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !screen(a).contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("---- screen ----\n" + screen(a));
    }

    static void press(Activity a, String label) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) v.performClick();
        }
    }

    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        try (AccountServer server = new AccountServer(Files.createTempDirectory("stub").toFile())) {
            System.setProperty("renvinia.api", server.origin());
            System.out.println("stand-in account server at " + server.origin());
            LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            settle(a, "Sign in");
            String user = System.getProperty("start.user");
            String password = System.getProperty("start.password");
            if (user == null || password == null) return;
            List<EditText> fields = new ArrayList<>();
            for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
                if (v instanceof EditText) fields.add((EditText) v);
            }
            fields.get(0).setText(user);
            fields.get(1).setText(password);
            fields.get(2).setText(password);
            press(a, "Create account");
            for (int i = 0; i < 100 && org.robolectric.shadows.ShadowDialog.getLatestDialog() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // The security check page's button, pressed as a person would: it posts /v1/verify.
            String challenge = server.challenges.keySet().iterator().next();
            HttpJson.Reply verify = new HttpJson("start").post(server.origin() + "/v1/verify",
                    Json.obj("challenge", challenge), null);
            System.out.println("security check: " + verify.status + " " + verify.body);
            // Robolectric's WebView runs no script: the dialog's next probe gets the answer the
            // page's wrapper would have kept.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
                if (!(v instanceof android.webkit.WebView)) continue;
                String probe = "{\"verify\":{\"status\":" + verify.status + ",\"ok\":"
                        + Json.object(verify.body).get("ok") + ",\"error\":\"\"},\"status\":\"\"}";
                // On a device the WebView runs the script and calls back with its result as a JSON
                // value, but Robolectric's shadow only keeps the callback, so the result is handed
                // in here, quoted as such a value.
                Shadows.shadowOf((android.webkit.WebView) v).getLastEvaluatedJavascriptCallback()
                        .onReceiveValue(Json.quote(probe));
            }
            settle(a, "Signed in as");
            press(a, "PLAY");
            settle(a, "Game started.");
            Intent next;
            while ((next = Shadows.shadowOf(a).getNextStartedActivity()) != null) {
                if (!"com.netease.neox.Launcher".equals(next.getComponent().getClassName())) continue;
                Activity game = Robolectric.buildActivity(com.netease.neox.Launcher.class, next).setup().get();
                Intent client = Shadows.shadowOf(game).getNextStartedActivity();
                settle(Robolectric.buildActivity(com.netease.neox.Client.class, client).setup().get(),
                        "Game client");
            }
        }
    }
}
