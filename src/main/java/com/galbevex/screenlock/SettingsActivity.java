package com.galbevex.screenlock;

import android.preference.PreferenceActivity;

import java.util.List;

/** The launcher: one header opens the main settings, the other the About screen. */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only nested classes of SettingsFragments pass, because nested class names use "$".
        // SettingsFragments itself and any other class are rejected.
        return fragmentName.startsWith(SettingsFragments.class.getName() + "$");
    }
}
