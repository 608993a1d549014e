package com.galbevex.screenlock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shown over the system overlay settings: asks the user to let this app draw over other apps. */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        // These padding values are raw pixels, not dp.
        message.setPadding(48, 48, 48, 48);
        message.setText(R.string.overlay_permission);
        setContentView(message);
    }
}
