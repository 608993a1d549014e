/*
 * Test helpers that open the settings screens the way a user reaches them: launch
 * SettingsActivity, tap a header, then let the main looper run so the fragment is in place. click
 * taps a preference by key, and withAdmin brings the main screen to the state after the user
 * accepted device admin.
 */
package com.galbevex.screenlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the screens as a user does: the launcher, then a tap on one of its headers. */
@SuppressWarnings("deprecation")
final class Screens {
    /**
     * Positions of the launcher's headers, in list order.
     */
    static final int MAIN = 0, ABOUT = 1;

    /**
     * Builds a new launcher on every call, so state from an earlier screen never carries over.
     */
    static PreferenceFragment open(int header) {
        SettingsActivity launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(header);
        // Idling the main looper lets the header click's fragment transaction finish before the
        // fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) launcher.getFragmentManager().getFragments().get(0);
    }

    static void click(PreferenceFragment screen, String key) {
        // Goes through the preference's own click path, so its listeners and any switch toggle run
        // just as they do for a user.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
    }

    static ComponentName admin() {
        return new ComponentName(RuntimeEnvironment.getApplication(), MyAdmin.class);
    }

    /** The main screen after the user turned the admin switch on and accepted. */
    static PreferenceFragment withAdmin() {
        PreferenceFragment screen = open(MAIN);
        click(screen, "admin_permission");
        Intent request = shadowOf(screen.getActivity()).getNextStartedActivityForResult().intent;
        // The admin is made active before RESULT_OK arrives, matching what the system leaves after
        // the user accepts.
        shadowOf(screen.getActivity().getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin());
        shadowOf(screen.getActivity()).receiveResult(request, Activity.RESULT_OK, null);
        return screen;
    }
}
