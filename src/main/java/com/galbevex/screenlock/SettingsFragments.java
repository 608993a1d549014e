/*
 * Holds two preference screens. MainSettingsFragment ties switches to a device-admin component:
 * turning the admin switch on launches the system admin request, whose result returns to
 * onActivityResult under code 1 and refreshes which other preferences are usable. The
 * notification, floating-widget and lock preferences are enabled only while admin is active;
 * turning admin off clears and disables them, cancels the lock notification and stops the floating
 * service. The floating widget may first need the overlay permission, requested under code 2084
 * and checked again on return. AboutFragment wires informational preferences to store, email and
 * share intents.
 */
package com.galbevex.screenlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class SettingsFragments {

    public static class MainSettingsFragment extends PreferenceFragment {

        private Preference lockAppPref, uninstallAppPref;
        private SwitchPreference adminPermissionPref, notificationPref, floatingWidgetPref;
        private DevicePolicyManager devicePolicyManager;
        private ComponentName adminComponent;
        private NotificationHelper notifier;

        private void startFloatingService() {
            getActivity().startService(new Intent(getActivity(), FloatingViewService.class));
        }
        /**
         * Below API 23, or when overlay drawing is already allowed, it starts the service at once.
         * Otherwise it opens the system overlay setting for this package under request code 2084,
         * and one second later also starts PermissionActivity on top of it.
         */
        private void enableFloatingWidget(Context context) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if(!Settings.canDrawOverlays(context)) {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                    startActivityForResult(intent, 2084);

                    // Posted on the fragment's view so it runs on the UI thread 1000 ms after the
                    // settings request was sent.
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getActivity(), PermissionActivity.class));
                        }
                    }, 1000);
                }else{
                    startFloatingService();
                }

            }else{
                startFloatingService();
            }
        }
        private void stopFloatingService() {
            getActivity().stopService(new Intent(getActivity(), FloatingViewService.class));
        }

        /**
         * Brings switch states in line with the real admin status. When admin is active it only
         * enables the dependent preferences and keeps their checked state. When not, it unchecks
         * the admin, notification and widget switches and disables the dependent ones.
         */
        private void updateAdminDependentPrefs() {
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                floatingWidgetPref.setEnabled(true);
                notificationPref.setEnabled(true);
                lockAppPref.setEnabled(true);
            } else {
                adminPermissionPref.setChecked(false);
                floatingWidgetPref.setChecked(false);
                notificationPref.setChecked(false);
                floatingWidgetPref.setEnabled(false);
                notificationPref.setEnabled(false);
                lockAppPref.setEnabled(false);
            }
        }
        /**
         * Opens the system screen that asks the user to activate adminComponent, showing the
         * explanation string; the outcome arrives in onActivityResult with request code 1.
         */
        private void requestAdminPermission() {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.explanation));
            startActivityForResult(intent, 1);
        }
        /**
         * Broadcasts the launcher install-shortcut action carrying a shortcut named "Lock" that
         * starts LockActivity; it has effect only if a launcher handles this action.
         */
        private void addLockShortcut() {
            Intent lockIntent = new Intent(getActivity(), LockActivity.class);
            // NEW_TASK lets the launcher start it from outside this app's tasks; CLEAR_TOP
            // finishes activities above an existing LockActivity instead of stacking another.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent installIntent = new Intent();
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, lockIntent);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Lock");
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), R.mipmap.ic_launcher));
            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getActivity().sendBroadcast(installIntent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 2084 comes from enableFloatingWidget. The result code is ignored and the permission
            // is queried again instead.
            if(requestCode == 2084) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getActivity())) {

                    startFloatingService();
                } else {
                    Toast.makeText(getActivity(), "Draw over other app permission not available.", Toast.LENGTH_SHORT).show();
                    // Reverts the switch so it matches the service not having been started.
                    floatingWidgetPref.setChecked(false);
                }

            }else if(requestCode ==1) {

                // Refreshes switches whatever the result, so declining the request unchecks the
                // admin switch the user just turned on.
                updateAdminDependentPrefs();

                // Only an accepted request shows the note dialog, which can be closed only with OK
                // because it is not cancelable.
                if(resultCode == Activity.RESULT_OK) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Administrator Permission")
                            .setMessage(getActivity().getString(R.string.note))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }else{
                // Request codes other than 2084 and 1 go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Every key looked up below must exist in this XML; findPreference returns null
            // otherwise, and the casts and listener calls would fail.
            addPreferencesFromResource(R.xml.main_preferences);

            // The application context keeps these long-lived helpers from holding on to the
            // activity.
            notifier = new NotificationHelper(getActivity().getApplicationContext());
            devicePolicyManager = (DevicePolicyManager) getActivity().getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The one admin receiver that the request, the active check, removal and lockNow all
            // refer to.
            adminComponent = new ComponentName(getActivity().getApplicationContext(), MyAdmin.class);

            adminPermissionPref = (SwitchPreference) findPreference("admin_permission");
            notificationPref = (SwitchPreference) findPreference("perform_notification");
            floatingWidgetPref = (SwitchPreference) findPreference("perform_floatingWidget");

            lockAppPref = findPreference("lock_app");
            uninstallAppPref = findPreference("uninstall_app");

            Preference shortcutPref = findPreference("shortcut_app");

            // A SwitchPreference toggles before its click listener runs, so isChecked here is
            // already the new state.
            adminPermissionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    boolean switchState = ((SwitchPreference)preference).isChecked();

                    if(switchState) {
                        // If admin is already active nothing is requested and the switch simply
                        // stays on.
                        if(!devicePolicyManager.isAdminActive(adminComponent)) {
                            requestAdminPermission();
                        }
                    }else{
                        // Without admin lockNow is unavailable, so the dependent switches are
                        // cleared and disabled and their effects undone here at once.
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                        floatingWidgetPref.setChecked(false);
                        notificationPref.setChecked(false);
                        floatingWidgetPref.setEnabled(false);
                        notificationPref.setEnabled(false);
                        lockAppPref.setEnabled(false);
                        notifier.cancelLockNotification();
                        stopFloatingService();
                    }

                    return true;
                }
            });

            // Shows or removes the ongoing lock notification according to the new switch state.
            notificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    boolean switchState = ((SwitchPreference)preference).isChecked();
                    if(switchState) {
                        notifier.showLockNotification();
                    }else{
                        notifier.cancelLockNotification();
                    }

                    return true;
                }
            });

            floatingWidgetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    boolean switchState = ((SwitchPreference)preference).isChecked();
                    if(switchState) {
                        // May not start the service yet; when permission is missing, the overlay
                        // flow finishes in onActivityResult.
                        enableFloatingWidget(getActivity());
                    }else{
                        stopFloatingService();
                    }

                    return true;
                }
            });

            uninstallAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // An active device admin cannot be uninstalled, so admin is deactivated before
                    // the system uninstall screen opens.
                    if(devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                    }
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:"+getActivity().getPackageName()));
                    startActivity(intent);

                    return true;
                }
            });

            lockAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // lockNow needs active admin and throws SecurityException without it; with
                    // admin off the click does nothing.
                    if(devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.lockNow();
                    }

                    return true;
                }
            });

            shortcutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    addLockShortcut();
                    return true;
                }
            });

            // Runs after every preference is found, so the initial switch states follow the
            // current admin status each time the fragment is created.
            updateAdminDependentPrefs();
        }

    }

    /**
     * Sets the version summary and sends the user to the store, an email app, a share sheet or the
     * publisher's store listing.
     */
    public static class AboutFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.other_preferences);

            // The same version literal appears in the feedback email subject, so both must change
            // together.
            findPreference("pref_app_version").setSummary("1.0.1");

            Preference rateUsPref = findPreference("rateUs");
            Preference emailPref = findPreference("email");
            Preference tellFriendPref = findPreference("tell_friend");
            Preference moreAppPref = findPreference("more_app");

            rateUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // If no app handles market links, a toast is shown instead of the launch
                    // failing.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
            emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
	                /* Create the Intent */
                    String subject = "<Suggestion & Feedback> " + getActivity().getString(R.string.app_name) + " 1.0.1";
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // A mailto URI with ACTION_SENDTO limits the chooser to email apps; the
                    // recipient and subject travel as extras.
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@screenlock.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    startActivity(Intent.createChooser(emailIntent, "Send Email Using..."));
                    return true;
                }
            });
            tellFriendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    String message = "Try awesome app: https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // Offers every app that accepts plain-text ACTION_SEND.
                    startActivity(Intent.createChooser(sendIntent, "Share Using..."));
                    return true;
                }
            });
            moreAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Tries the store app's publisher search first and, when no app handles market
                    // links, opens the same listing over HTTP.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://search?q=pub:Sample+Publisher")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://play.google.com/store/apps/developer?id=Sample+Publisher")));
                    }
                    return true;

                }
            });
        }
    }

}
