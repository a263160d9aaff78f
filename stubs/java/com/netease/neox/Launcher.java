/*
 * Stand-in for the game's entry activity (the game itself can't be had here): takes the
 * rosmobile://auth ticket URI and opens the client window.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Launcher extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri ticket = getIntent().getData();
        if (ticket != null && "rosmobile".equals(ticket.getScheme())
                && ticket.getQueryParameter("ticket") != null) {
            startActivity(new Intent().setClassName(getPackageName(), Client.class.getName())
                    .putExtra("run_id", ticket.getQueryParameter("run_id")));
        }
        finish();
    }
}
