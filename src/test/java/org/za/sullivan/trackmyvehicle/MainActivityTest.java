/*
 * Covers what MainActivity does at launch and on the user's first actions, with each test starting
 * the app through Launcher.start and cancelling its timers afterwards. The launch test checks the
 * notification, the service start and bind, the wake lock, the sensor listeners and a first post.
 * It then checks that destroying the activity releases each of these. The other tests cover
 * permission handling, a GUID that persists across launches, Unlock enabling the fields, the host
 * being saved on leaving its field, and Back only moving the task.
 */
package org.za.sullivan.trackmyvehicle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.za.sullivan.trackmyvehicle.Launcher.enterHost;
import static org.za.sullivan.trackmyvehicle.Launcher.runUntil;
import static org.za.sullivan.trackmyvehicle.Launcher.start;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Launch, permissions, identity, Unlock, server host, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void stop() {
        Launcher.stopAll();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchNotifiesStartsServiceAndTicks() throws Exception {
        MainActivity activity = start();
        // Id 0 is the notification the activity posts itself; the service's foreground
        // notification uses id 1.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("797", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification must reopen MainActivity with ACTION_MAIN.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());

        assertEquals(LocationCheckService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Binding completes through the main looper, so it is polled rather than checked straight
        // after start().
        assertTrue(runUntil(() -> activity.mBound && activity.mService != null, 3000));
        // getLatestWakeLock returns the newest lock made in the process, so this relies on the
        // activity's lock being the last one.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
        assertTrue(activity.findViewById(R.id.main).isShown());
        // A non-empty lastPost shows the timer has run at least one tick.
        assertTrue(runUntil(() -> !text(activity, R.id.lastPost).isEmpty(), 3000));

        // Destroying the screen (e.g. on rotation) releases what the launch took.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
        // No bound connection remaining shows that onDestroy unbinds the service.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void deniedPermissionFinishesUnlessTolerated() throws Exception {
        // The denials take different paths: the overlay permission goes through a settings screen,
        // and the other two come back through the runtime request.
        MainActivity activity = start(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE);
        List<String> asked = new ArrayList<>();
        // Every started activity is drained, since the overlay settings screen need not be the
        // first one started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            asked.add(intent.getAction());
        }
        assertTrue(asked.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the two runtime permissions left ungranted are requested, in this order, and the
        // result arrays below follow that order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // Background location is denied and CALL_PHONE granted, and the activity keeps running, so
        // that denial is tolerated.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());

        // The reverse, with CALL_PHONE denied, shows a toast naming it and finishes the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Required permission 'android.permission.CALL_PHONE' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guidIsMadeOnceAndVersionShown() throws Exception {
        MainActivity first = start();
        String guid = text(first, R.id.GUID);
        // 36 characters is the length of a UUID in its usual hyphenated 8-4-4-4-12 form.
        assertEquals(36, guid.length());
        assertEquals("20250805-1729", text(first, R.id.VERN));
        // A second launch in the same test shares the app's stored data, so it must show the same
        // GUID rather than a new one.
        assertEquals(guid, text(start(), R.id.GUID));
    }

    @Test
    public void unlockEnablesFields() throws Exception {
        MainActivity activity = start();
        assertFalse(activity.etCNAME.isEnabled() || activity.etICEN.isEnabled() || activity.etVREG.isEnabled());
        activity.findViewById(R.id.btnUnlock).performClick();
        assertTrue(activity.etCNAME.isEnabled() && activity.etICEN.isEnabled() && activity.etVREG.isEnabled());
    }

    @Test
    public void serverHostIsSavedOnLeavingField() throws Exception {
        enterHost(start(), "example.org:8443");
        // Leaving the field updates the static apiBaseUrl at once. The next launch showing the
        // value proves it was also stored.
        assertEquals("example.org:8443", MainActivity.apiBaseUrl);
        assertEquals("example.org:8443", start().etCNAME.getText().toString());
    }

    @Test
    public void backMovesTaskToBack() throws Exception {
        MainActivity activity = start();
        // Back keeps the activity alive and only moves its task behind others.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
