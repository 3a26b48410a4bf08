// Stand-in for the Unity game player, which is not rebuilt here: it shows that it started, with its
// "unity" extra, and reports the launch to the engine's listener.
package com.xway.unity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.xway.app.Bumper;

public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game player started: " + getIntent().getStringExtra("unity"));
        setContentView(text);
        if (Bumper.activeListener != null)
            Bumper.activeListener.onLaunched();
    }
}
