/*
 * Runs GPS listening as a foreground location service and keeps the newest fix in a volatile
 * field, which bound clients read through the binder. onCreate registers the listener once per
 * service instance. onStartCommand posts the ongoing notification and asks the system to restart
 * the service if it is killed. onDestroy unregisters the same listener object.
 */
package org.za.sullivan.trackmyvehicle;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps GPS updates running and holds the latest fix for MainActivity,
 * which binds it and reads getLocationFromservice() each second.
 */
public class LocationCheckService extends Service {

    /**
     * The binder hands a client in the same process the service object itself, so its getter is
     * called directly.
     */
    public class LocalBinder extends Binder {
        LocationCheckService getService() {
            return LocationCheckService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    // An empty GPS fix until the first one arrives, as Contemplate reads it without a null check.
    private volatile Location lastLocation = new Location(LocationManager.GPS_PROVIDER);

    /**
     * The listener only swaps the reference, and volatile makes the new fix visible to whichever
     * thread reads getLocationFromservice().
     */
    private final LocationListener locationListener = location -> lastLocation = location;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Minimum time is 1000 ms and minimum distance is 0 m, so a fix arrives about every
            // second whether or not the vehicle has moved.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException e) {
            // The permissions are asked for while the app starts; updates begin on a later start.
            Log.e("***TMV***", e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channel "797" is created by MainActivity.
        NotificationCompat.Builder nB = new NotificationCompat.Builder(this, "797");
        nB.setSmallIcon(R.mipmap.ic_launcher);
        nB.setContentTitle("Track My Vehicle");
        nB.setOngoing(true);
        // Notification id 1 with the location type keeps GPS access while the app is not on
        // screen. START_STICKY makes the system recreate the service after a kill and call this
        // again with a null intent, which this method never reads.
        startForeground(1, nB.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // This must be the same listener instance that onCreate registered, or the updates would
        // keep running.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    public Location getLocationFromservice() {
        return lastLocation;
    }
}
