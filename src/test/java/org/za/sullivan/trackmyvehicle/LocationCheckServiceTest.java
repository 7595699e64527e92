/*
 * Checks LocationCheckService on its own and inside the full app. Started alone, it must go to the
 * foreground with an ongoing notification on channel "797" and already return a GPS-provider
 * Location before any fix. Started through Launcher, a fix simulated on the LocationManager must
 * reach the activity's jsonObj within 3 s.
 */
package org.za.sullivan.trackmyvehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.za.sullivan.trackmyvehicle.Launcher.runUntil;

import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The location service: foreground start, and its GPS fix reaching the status post. */
@RunWith(RobolectricTestRunner.class)
public class LocationCheckServiceTest {
    @After
    public void stop() {
        Launcher.stopAll();
    }

    @Test
    public void goesToForegroundWhenStarted() {
        LocationCheckService service = Robolectric.buildService(LocationCheckService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("797", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The Location set before any fix arrives means the provider is gps here rather than a
        // null result.
        assertEquals(LocationManager.GPS_PROVIDER, service.getLocationFromservice().getProvider());
    }

    @Test
    public void gpsFixReachesStatus() throws Exception {
        MainActivity activity = Launcher.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(18.4);
        // The time is given in milliseconds but the status keeps whole seconds, so 1700000000000
        // ms is expected as gpsEpoch 1700000000.
        fix.setTime(1700000000000L);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        // The fix goes through the system LocationManager to the service's listener, and from
        // there to the activity's next read.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The test waits on lat because the fix is only copied on a later timer tick. The
        // remaining fields are then read from the same jsonObj.
        assertTrue(runUntil(() -> activity.jsonObj.optDouble("lat") == -33.9, 3000));
        assertEquals(18.4, activity.jsonObj.getDouble("lon"), 0);
        assertEquals(7, activity.jsonObj.getInt("satellites"));
        assertEquals(1700000000, activity.jsonObj.getLong("gpsEpoch"));
        assertEquals("gps", activity.jsonObj.getString("provider"));
    }
}
