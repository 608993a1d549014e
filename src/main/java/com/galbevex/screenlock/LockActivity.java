package com.galbevex.screenlock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

/** Opened by the lock notification and the home-screen shortcut: locks the screen and closes. */
public class LockActivity extends Activity {

    /** Locks the screen when MyAdmin is active; without it nothing happens. */
    static void lock(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockNow requires an active admin, so without this check the call would throw a
        // SecurityException.
        if (devicePolicyManager.isAdminActive(new ComponentName(context, MyAdmin.class))) {
            devicePolicyManager.lockNow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lock(this);
        // Finishes at once so the activity never stays on screen after locking.
        finish();
    }
}
