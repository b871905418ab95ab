/*
 * Checks start-up, the activity lifecycle and the restart after a crash. The start test drives the
 * lifecycle step by step, to read the state after create and after resume, and then launches again
 * to see the start count rise. The crash test replaces System.exit with a security manager, to
 * catch the exit status and the restart alarm.
 */
package com.belvarel.markettrends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.view.View;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1 (start), 2 (lifecycle) and 23 (crash restart). */
public class StartTest extends AppHarness {

    @Test
    public void startLoadsBothPagesCountsStartsAndHidesPreloader() throws Exception {
        // Only onCreate has run here, yet the main page has already loaded its engine URL. The
        // popup page loads later in the lifecycle.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(activity.getString(R.string.engine_html_url), lastUrl(mainPage()));
        controller.start().postCreate(null).resume().visible();
        idle();

        assertEquals("file:///android_asset/popup_webview/index.html", lastUrl(popupPage()));
        assertNotNull(shadowOf(mainPage()).getJavascriptInterface("native"));
        assertNotNull(shadowOf(popupPage()).getJavascriptInterface("native"));
        assertFalse(popupPage().getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(1, storage().getInt("amount_of_starts"));
        assertEquals(35, storage().getInt("installed_app_version"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("channel_01"));
        assertLogged("FlurryAgent", "session started for " + activity.getString(R.string.flurry_key));
        assertTrue(activity.adAdapter.isRewardedReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_preloader).getVisibility());
        // Polls up to 60 times, 100 ms apart, which gives the preloader about 6 s to hide.
        for (int i = 0; i < 60 && activity.findViewById(R.id.main_preloader).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.main_preloader).getVisibility());

        launch();
        assertEquals(2, storage().getInt("amount_of_starts"));
    }

    @Test
    public void lifecycleTellsWidgetStatusSavesStorageAndHandsOnToAds() throws Exception {
        launch();
        assertEquals("javascript:widget.setStatus(1);", lastUrl(mainPage()));

        // The file is deleted first, so its return on pause proves that onPause writes
        // storage.json.
        assertTrue(storageFile().delete());
        controller.pause();
        assertTrue(storageFile().exists());
        controller.stop();
        idle();
        assertEquals("javascript:widget.setStatus(0);", lastUrl(mainPage()));
        controller.destroy();

        assertLogged("MobileAds", "rewarded video resumed");
        assertLogged("MobileAds", "rewarded video paused");
        assertLogged("MobileAds", "rewarded video destroyed");
    }

    @Test
    public void crashOnThreadWithoutLooperSchedulesRestartAndEnds() throws Exception {
        launch();
        int[] exitStatus = {0};
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets the finally block clear the security manager again.
            @Override public void checkPermission(Permission permission) {}
            // Records the exit status and throws, so the test process survives the app's
            // System.exit.
            @Override public void checkExit(int status) { exitStatus[0] = status; throw new SecurityException("exit"); }
        });
        long before = System.currentTimeMillis();
        try {
            // An uncaught exception on a thread without a Looper reaches the app's crash handling.
            // That handling exits with status 2 and sets an alarm to open MainActivity at least 5
            // s later.
            Thread adRequest = new Thread(() -> { throw new IllegalStateException("ad request failed"); });
            adRequest.start();
            adRequest.join();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(2, exitStatus[0]);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(restart.getTriggerAtMs() >= before + 5000L);
    }
}
