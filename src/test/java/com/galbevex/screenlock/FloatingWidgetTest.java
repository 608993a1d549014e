/*
 * Tests the floating-widget switch and FloatingViewService under Robolectric. With overlay
 * permission, the switch starts and stops the service. Without it, the switch opens the system
 * overlay settings for a result, and the permission is checked again on return. The last test
 * drives the service itself: it adds one window, a click locks while the admin is active, and
 * destroying the service removes the window.
 */
package com.galbevex.screenlock;

import static com.galbevex.screenlock.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class FloatingWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call takes one entry from Robolectric's started-service queue and returns its class
     * name, or null when the queue is empty.
     */
    private String nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Turns the widget on without the permission and returns the overlay-permission request. */
    private Intent requestPermission(PreferenceFragment screen) {
        // Without overlay permission, the tap starts the overlay settings for a result rather than
        // starting the service.
        click(screen, "perform_floatingWidget");
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.galbevex.screenlock", request.getDataString());
        return request;
    }

    @Test
    public void withPermissionTheSwitchStartsAndStopsTheService() {
        // Granting overlay permission up front lets the switch start the service directly.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment screen = Screens.withAdmin();
        click(screen, "perform_floatingWidget");
        assertEquals(FloatingViewService.class.getName(), nextStartedService());
        // A second tap turns the switch off and stops the service.
        click(screen, "perform_floatingWidget");
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionItIsAskedForThenGrantedOnReturn() {
        PreferenceFragment screen = Screens.withAdmin();
        Intent request = requestPermission(screen);
        // No service starts while the permission request is pending.
        assertNull(nextStartedService());
        // The PermissionActivity start only appears after the main looper has run one second
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The permission is granted before the result arrives, and RESULT_CANCELED still starts
        // the service. So the switch goes by the permission it finds on return, not by the result
        // code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen.getActivity()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(FloatingViewService.class.getName(), nextStartedService());
    }

    @Test
    public void permissionRefusedOnReturnTurnsTheSwitchOff() {
        PreferenceFragment screen = Screens.withAdmin();
        Intent request = requestPermission(screen);
        // RESULT_OK with the permission still missing leads to the toast, a switch set back off
        // and no service, so the code is again not what decides.
        shadowOf(screen.getActivity()).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Draw over other app permission not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchPreference) screen.findPreference("perform_floatingWidget")).isChecked());
        assertNull(nextStartedService());
    }

    @Test
    public void serviceShowsAButtonThatLocksUntilItStops() {
        // create() runs onCreate, which adds the single button window.
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        // The admin must be active before the click, because lock does nothing without it.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(Screens.admin());
        windows.getViews().get(0).performClick();
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        // destroy() runs onDestroy, which removes the view, so the tracked window list ends empty.
        service.destroy();
        assertTrue(windows.getViews().isEmpty());
    }
}
