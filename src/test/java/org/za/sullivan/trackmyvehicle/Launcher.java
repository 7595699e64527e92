/*
 * Drives the app under Robolectric the way the system and the user would. start() grants the
 * manifest's permissions minus any named as denied, adds sensors and a battery broadcast, creates
 * and starts LocationCheckService and wires its binder, then builds MainActivity. enterHost and
 * startAt add the user's steps. Every activity built is recorded so that stopAll can cancel its
 * timer. runUntil lets real time pass while draining the main looper, and the run test prints the
 * screen's fields once a second.
 */
package org.za.sullivan.trackmyvehicle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start (see README): runs the real app in its host, Robolectric, doing only what the Android
 * system and the user do. mvn test -Dtest=Launcher -Dhost=localhost:8443 -Dseconds=60
 * The tests start the app through start() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final List<MainActivity> started = new ArrayList<>();

    /** The system's part: permissions, sensors, battery status, the service's binder, then the launch. */
    static MainActivity start(String... denied) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Everything the manifest requests is granted first, so denyPermissions can then take back
        // just the named ones. With no arguments, every permission stays granted.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app).denyPermissions(denied);
        // The overlay permission is checked through Settings.canDrawOverlays rather than the
        // permission grant, so denying it has to be mirrored in ShadowSettings.
        ShadowSettings.setCanDrawOverlays(!Arrays.asList(denied).contains(Manifest.permission.SYSTEM_ALERT_WINDOW));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_COUNTER}) {
            // A sensor is added only when absent, so calling start() several times in one test
            // reuses the first one.
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        // Because the broadcast is sticky, any later registration for ACTION_BATTERY_CHANGED gets
        // this state at once: level 80, not plugged in.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        Intent intent = new Intent(app, LocationCheckService.class);
        LocationCheckService service = Robolectric.buildService(LocationCheckService.class, intent)
                .create().startCommand(0, 1).get();
        // Robolectric does not bind real services itself; this makes the activity's bindService
        // connect to the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationCheckService.class), service.onBind(intent));
        // setup() runs create, start, postCreate, resume and visible, so the activity's launch
        // work is done when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(activity);
        return activity;
    }

    /** The user's part: Unlock, type the host into CNAME, leave the field. */
    static void enterHost(MainActivity activity, String host) {
        activity.findViewById(R.id.btnUnlock).performClick();
        activity.etCNAME.requestFocus();
        activity.etCNAME.setText(host);
        activity.etCNAME.clearFocus();
    }

    /** Starts the app, enters the host, and starts it again as a user reopening it, so the startup registration goes there. */
    static MainActivity startAt(String host) throws Exception {
        MainActivity first = start();
        enterHost(first, host);
        first.timer.cancel();   // its process ends
        return start();
    }

    /** Runs the main looper on the real clock until done holds or millis pass; says whether it held. */
    static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The wall clock is used because work done off the main thread advances only with real
        // time. idle() then runs whatever that work has posted to the main looper.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // done is checked before the deadline, so a condition met during the last pass still
            // counts. With millis 0 the loop makes exactly one pass.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Passes are 50 ms apart. With done always false, as in run, the call is simply a
            // timed wait that keeps the looper drained.
            Thread.sleep(50);
        }
    }

    static void stopAll() {
        for (MainActivity activity : started) {
            activity.timer.cancel();
        }
        started.clear();
    }

    @Test
    public void run() throws Exception {
        // The -Dhost and -Dseconds properties default to localhost:8443 and 60.
        MainActivity activity = startAt(System.getProperty("host", "localhost:8443"));
        for (int second = Integer.getInteger("seconds", 60); second > 0; second--) {
            runUntil(() -> false, 1000);
            StringBuilder line = new StringBuilder();
            // Each field is printed under its resource entry name, for example
            // CNAME=localhost:8443, giving one line per second.
            for (int id : new int[] {R.id.GUID, R.id.VERN, R.id.CNAME, R.id.ICEN, R.id.VREG,
                    R.id.isLocked, R.id.lastCall, R.id.lastPost}) {
                TextView view = activity.findViewById(id);
                line.append(activity.getResources().getResourceEntryName(id)).append('=')
                        .append(view.getText()).append(' ');
            }
            System.out.println(line.append("Accel=").append(activity.pbAccel.getProgress()));
        }
        stopAll();
    }
}
