/*
 * Tests the main settings screen under Robolectric: the admin switch and the entries that depend
 * on it, lock-now, the ongoing lock notification, LockActivity, the home-screen shortcut broadcast
 * and uninstall. Most tests start from Screens.withAdmin(), where admin is already accepted.
 * assertDependentsOffAndDisabled spells out the state the screen must reach whenever admin is
 * missing or gets removed.
 */
package com.galbevex.screenlock;

import static com.galbevex.screenlock.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * Set by each test before the helpers below read it.
     */
    private PreferenceFragment screen;

    private SwitchPreference switchPref(String key) {
        return (SwitchPreference) screen.findPreference(key);
    }

    /**
     * With no admin, the admin switch is off, the notification and floating switches are off and
     * disabled, and lock-now is disabled.
     */
    private void assertDependentsOffAndDisabled() {
        assertFalse(switchPref("admin_permission").isChecked());
        for (String key : new String[]{"perform_notification", "perform_floatingWidget"}) {
            assertFalse(key, switchPref(key).isChecked());
            assertFalse(key, switchPref(key).isEnabled());
        }
        assertFalse(screen.findPreference("lock_app").isEnabled());
    }

    /**
     * Lock-now and LockActivity are judged by whether Robolectric reports the keyguard as locked
     * afterward.
     */
    private boolean locked() {
        return app.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void openingWithoutAdminClearsStoredSwitchesAndLockNowDoesNothing() {
        // Switches stored as on must be reset when the screen opens without an active admin.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("admin_permission", true).putBoolean("perform_notification", true).commit();
        screen = Screens.open(Screens.MAIN);
        assertDependentsOffAndDisabled();
        // Lock-now is enabled by hand so the click reaches its handler, which shows that locking
        // without admin does nothing.
        screen.findPreference("lock_app").setEnabled(true);
        click(screen, "lock_app");
        assertFalse(locked());
    }

    @Test
    public void acceptingAdminEnablesEntriesAndShowsTheNote() {
        screen = Screens.open(Screens.MAIN);
        // Turning the admin switch on asks the system for device admin, naming MyAdmin and the
        // explanation string.
        click(screen, "admin_permission");
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(Screens.admin(), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.explanation), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // The admin is made active and RESULT_OK delivered, which is the state a user's acceptance
        // leaves behind.
        shadowOf(devicePolicyManager).setActiveAdmin(Screens.admin());
        shadowOf(screen.getActivity()).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(switchPref("perform_notification").isEnabled());
        assertTrue(switchPref("perform_floatingWidget").isEnabled());
        assertTrue(screen.findPreference("lock_app").isEnabled());
        // After acceptance, the app shows a dialog with the note string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Administrator Permission", shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.note), shadowOf(dialog).getMessage());
    }

    @Test
    public void decliningAdminLeavesEntriesOffAndDisabled() {
        screen = Screens.open(Screens.MAIN);
        click(screen, "admin_permission");
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        // A canceled request leaves admin inactive, so no dialog is shown.
        shadowOf(screen.getActivity()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertDependentsOffAndDisabled();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void turningAdminOffTearsEverythingDown() {
        // Overlay permission is granted so that the floating switch really starts the service,
        // which later has to be stopped.
        ShadowSettings.setCanDrawOverlays(true);
        screen = Screens.withAdmin();
        click(screen, "perform_notification");
        click(screen, "perform_floatingWidget");
        // Tapping the admin switch again turns it off, which removes the admin, cancels
        // notification 123 and stops the service.
        click(screen, "admin_permission");
        assertFalse(devicePolicyManager.isAdminActive(Screens.admin()));
        assertDependentsOffAndDisabled();
        assertNull(shadowOf(notificationManager).getNotification(123));
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lockNowLocksWithActiveAdmin() {
        screen = Screens.withAdmin();
        click(screen, "lock_app");
        assertTrue(locked());
    }

    @Test
    public void lockNotificationStaysUntilTurnedOffAndItsTapLocks() {
        screen = Screens.withAdmin();
        click(screen, "perform_notification");
        // The lock notification is posted with id 123.
        Notification notification = shadowOf(notificationManager).getNotification(123);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The notification's channel must exist in the manager, not just be named on the
        // notification.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        // FLAG_ONGOING_EVENT keeps the lock notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent opens LockActivity, which locks and closes right in onCreate, so it is
        // already finishing after setup.
        assertTrue(Robolectric.buildActivity(LockActivity.class, tap).setup().get().isFinishing());
        assertTrue(locked());

        // A message notification is posted first so the next step can show that only id 123 is
        // cancelled.
        new NotificationHelper(app).showMessageNotification("Thanks");
        click(screen, "perform_notification");
        assertNull(shadowOf(notificationManager).getNotification(123));
        assertNotNull(shadowOf(notificationManager).getNotification(100));
    }

    @Test
    public void lockActivityWithoutAdminLocksNothingAndCloses() {
        // Without an admin, LockActivity still closes at once but locks nothing.
        assertTrue(Robolectric.buildActivity(LockActivity.class).setup().get().isFinishing());
        assertFalse(locked());
    }

    @Test
    public void shortcutBroadcastOpensLockActivity() {
        screen = Screens.open(Screens.MAIN);
        click(screen, "shortcut_app");
        // Takes the most recent broadcast, which is the one the shortcut tap just sent.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Lock", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's intent opens LockActivity.
        assertEquals(LockActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void uninstallRemovesAdminThenOpensDeleteScreen() {
        screen = Screens.withAdmin();
        click(screen, "uninstall_app");
        // Uninstall removes the admin first, since an active admin app cannot be removed, and then
        // opens the system delete screen for this package.
        assertFalse(devicePolicyManager.isAdminActive(Screens.admin()));
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.galbevex.screenlock", delete.getDataString());
    }
}
