/*
 * Robolectric tests of the launcher's two headers, the About entries, the message notification and
 * the stored agreement flag. Each About test opens the screen through Screens, taps one preference
 * and reads the activity intent the app started. Turning on checkActivities(true) makes
 * Robolectric reject starts that no registered activity resolves, which drives the app into its
 * fallback branches.
 */
package com.galbevex.screenlock;

import static com.galbevex.screenlock.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, the About screen and the public calls. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens a fresh launcher and About screen on every call. It returns the next queued started
     * activity, or null when none was queued.
     */
    private Intent clickAbout(String key) {
        PreferenceFragment about = Screens.open(Screens.ABOUT);
        click(about, key);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startShowsMainSettingsAndAbout() {
        // The count is the number of headers loaded from R.xml.headers. The first header is main
        // settings and the second is About, matching Screens.MAIN and Screens.ABOUT.
        assertEquals(2, Robolectric.buildActivity(SettingsActivity.class).setup().get().getListAdapter().getCount());
        assertTrue(Screens.open(Screens.MAIN) instanceof SettingsFragments.MainSettingsFragment);
        PreferenceFragment about = Screens.open(Screens.ABOUT);
        assertTrue(about instanceof SettingsFragments.AboutFragment);
        assertEquals("1.0.1", about.findPreference("pref_app_version").getSummary());
    }

    @Test
    public void rateUsOpensTheStoreOrSaysItCannot() {
        // Activity checks are off at first, so the store intent counts as started even though
        // nothing handles it.
        assertEquals("market://details?id=com.galbevex.screenlock", clickAbout("rateUs").getDataString());
        // With checks on, nothing resolves the store intent, so the app falls back to a toast
        // instead of starting it.
        shadowOf(app).checkActivities(true);
        clickAbout("rateUs");
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailOpensAChooserForFeedback() {
        // The feedback entry wraps a SENDTO mail intent in a chooser, so the mail intent has to be
        // read from EXTRA_INTENT.
        Intent chooser = clickAbout("email");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("feedback@screenlock.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends with the app name and the version that the About screen shows.
        assertEquals("<Suggestion & Feedback> Screen Lock 1.0.1", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tellAFriendSharesTheStoreLink() {
        // The share intent also sits inside a chooser, and its plain text ends with the app's
        // store details link.
        Intent share = clickAbout("tell_friend").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.galbevex.screenlock"));
    }

    @Test
    public void moreAppsFallsBackToTheWebStore() {
        assertEquals("market://search?q=pub:Sample+Publisher", clickAbout("more_app").getDataString());
        // A browser is registered only for the web store address. With checks on, the store search
        // intent fails and the app then starts this web address instead.
        Uri web = Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Publisher");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true);
        assertEquals(web, clickAbout("more_app").getData());
    }

    @Test
    public void messageNotificationOpensTheStoreAndGoesOnTap() {
        // The message notification is posted with id 100, which is kept apart from the lock
        // notification's 123.
        new NotificationHelper(app).showMessageNotification("Thanks");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals("Thanks", notification.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL makes a tap dismiss the notification as it opens the store.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("market://details?id=com.galbevex.screenlock",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void agreementIsStoredAndOffOnAFreshInstall() {
        // The agreement lives in the private preferences file "app" under "isAgree", and it reads
        // false when the key is absent.
        AgreementPrefs prefs = new AgreementPrefs();
        assertFalse(prefs.isAgreed(app));
        prefs.setAgreed(app, true);
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("isAgree", false));
        assertTrue(prefs.isAgreed(app));
    }
}
