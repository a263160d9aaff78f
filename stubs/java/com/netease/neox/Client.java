/*
 * Stand-in for the game's client window (the game itself can't be had here): a plain window
 * that names the run it was opened for.
 */
package com.netease.neox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Client extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView view = new TextView(this);
        view.setText("Game client (stand-in), run " + getIntent().getStringExtra("run_id"));
        setContentView(view);
    }
}
