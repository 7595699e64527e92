/*
 * Runs the app against a local HTTPS server on a free port and checks each job by what the server
 * stored for the device's GUID, or by what the app shows after a reply. Each test gets a new
 * server and resets the static lastCall and isLocked, which would otherwise carry over between
 * tests. @After stops both the server and the app's timers. Setting activity.lastPost to 0 is how
 * the tests make the next status post due at once.
 */
package org.za.sullivan.trackmyvehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.za.sullivan.trackmyvehicle.Launcher.runUntil;
import static org.za.sullivan.trackmyvehicle.Launcher.startAt;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import stubs.TmvServer;

/** Registration, field edits, status replies, offline buffer, bump and panic call, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private TmvServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, which is read back on the next line, so tests
        // never clash with a server already on 8443.
        server = new TmvServer(0, "stubs/localhost.p12");
        host = "localhost:" + server.server.getAddress().getPort();
        // Static fields outlive the activity instances, so a call time or lock state from an
        // earlier test would otherwise leak into this one.
        MainActivity.lastCall = 0L;
        MainActivity.isLocked = 0;
    }

    @After
    public void stop() {
        server.server.stop(0);
        Launcher.stopAll();
    }

    private Map<String, String> device(MainActivity activity) {
        // The device is looked up by the GUID shown on screen; the result is null until the
        // device's first request reaches the server.
        return server.devices.get(((TextView) activity.findViewById(R.id.GUID)).getText().toString());
    }

    private String value(MainActivity activity, String key) {
        Map<String, String> device = device(activity);
        return device == null ? null : device.get(key);
    }

    private JSONObject status(MainActivity activity) {
        String status = value(activity, "status");
        try {
            // A missing status reads as an empty object, so the has and optDouble checks simply
            // fail and runUntil keeps waiting instead of throwing.
            return new JSONObject(status == null ? "{}" : status);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shows(MainActivity activity, String state) {
        return activity.tvisLocked.getText().toString().equals(state);
    }

    @Test
    public void startupRegistersDevice() throws Exception {
        MainActivity activity = startAt(host);
        assertTrue(runUntil(() -> value(activity, "VERN") != null, 5000));
        Map<String, String> device = device(activity);
        // The server keeps values as the JSON text that was sent, which is why the version carries
        // its quotes.
        assertEquals("\"20250805-1729\"", device.get("VERN"));
        for (String key : new String[] {"BOARD", "BRAND", "DISPLAY", "MANUFACTURER", "MODEL"}) {
            // A length above 2 rules out an empty value and the bare quotes "", which are 2
            // characters long.
            assertTrue(key, device.get(key).length() > 2);
        }
    }

    @Test
    public void leavingChangedFieldStoresItOnServer() throws Exception {
        MainActivity activity = startAt(host);
        activity.findViewById(R.id.btnUnlock).performClick();
        activity.etICEN.requestFocus();
        activity.etICEN.setText("0821234567");
        // Moving focus to VREG is what leaves ICEN, so the edit is sent at this point.
        activity.etVREG.requestFocus();
        assertTrue(runUntil(() -> "\"0821234567\"".equals(value(activity, "ICEN")), 5000));
        activity.etVREG.setText("CA 123");
        activity.etVREG.clearFocus();
        assertTrue(runUntil(() -> "\"CA 123\"".equals(value(activity, "VREG")), 5000));

        // A status reply tags the fields with the server's values; leaving one unchanged sends nothing.
        activity.lastPost = 0L;
        // The tag holds the server's value without JSON quotes.
        assertTrue(runUntil(() -> "0821234567".equals(activity.etICEN.getTag()), 5000));
        // The server's copy is changed behind the app's back. If leaving the unchanged field sent
        // anything, ICEN would be overwritten with "0821234567" again.
        device(activity).put("ICEN", "\"112\"");
        activity.etICEN.requestFocus();
        activity.etVREG.requestFocus();
        // This is a fixed 1 s wait, since the check is that nothing arrives.
        runUntil(() -> false, 1000);
        assertEquals("\"112\"", device(activity).get("ICEN"));
    }

    @Test
    public void statusReplyShowsLockStateAndServerValues() throws Exception {
        MainActivity activity = startAt(host);
        activity.lastPost = 0L;
        // FREE is what the isLocked value 0 given to a new device shows.
        assertTrue(runUntil(() -> shows(activity, "FREE"), 5000));
        JSONObject status = status(activity);
        for (String key : new String[] {"devEpoch", "bumpMag", "chargeLevel", "chargePlug"}) {
            assertTrue(key, status.has(key));
        }
        // The charge level of 80 comes from the battery broadcast sent in Launcher.start.
        assertEquals(80, status.getInt("chargeLevel"));
        // The post interval is 40 after this FREE reply.
        assertEquals(40, (int) activity.postIntrvl);

        // These values are set on the server directly. The next reply carries isLocked 1, ICEN and
        // reg (the server's VREG), which the app shows as ARMED with the fields filled in.
        device(activity).put("isLocked", "1");
        device(activity).put("ICEN", "\"0821234567\"");
        device(activity).put("VREG", "\"CA 123\"");
        activity.lastPost = 0L;
        assertTrue(runUntil(() -> shows(activity, "ARMED"), 5000));
        assertEquals(Color.parseColor("#AA8888FF"), ((ColorDrawable) activity.tvisLocked.getBackground()).getColor());
        assertEquals("0821234567", activity.etICEN.getText().toString());
        assertEquals("CA 123", activity.etVREG.getText().toString());

        // The value 2 shows as panic.
        device(activity).put("isLocked", "2");
        activity.lastPost = 0L;
        assertTrue(runUntil(() -> shows(activity, "P A N I C"), 5000));
    }

    @Test
    public void failedStatusIsBufferedAndResent() throws Exception {
        // The port is kept so a new server can take the same address later, and the app's stored
        // host still reaches it.
        int port = server.server.getAddress().getPort();
        // With the server down from the start, registration and status posts fail.
        server.server.stop(0);
        MainActivity activity = startAt(host);
        activity.lastPost = 0L;
        assertTrue(runUntil(() -> activity.jsonBufferList.size() == 1, 5000));
        // A second failure within 300 s of devEpoch is not kept.
        activity.lastPost = 0L;
        runUntil(() -> false, 1500);
        assertEquals(1, activity.jsonBufferList.size());
        long buffered = activity.jsonBufferList.get(0).getLong("devEpoch");

        // The new server starts with no devices, so only posts made from here on reach it.
        server = new TmvServer(port, "stubs/localhost.p12");
        activity.lastPost = 0L;
        assertTrue(runUntil(() -> activity.jsonBufferList.isEmpty(), 5000));
        // Once the buffer drains, the current status carries a later devEpoch than the buffered
        // one.
        assertTrue(buffered < activity.jsonObj.getLong("devEpoch"));
    }

    @Test
    public void bumpPostsAtOnceAndCallsOnlyWhenArmed() throws Exception {
        MainActivity activity = startAt(host);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Runnable bump = () -> {
            // The last post was 10 s ago: not due at 20 s, due at 1 s.
            activity.lastPost = System.currentTimeMillis() / 1000 - 10;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.8f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0.5f, 0.5f, 10.3f}).build());
        };

        bump.run();
        // The interval drops to 1, so the bump is posted at once.
        assertTrue(runUntil(() -> status(activity).optDouble("bumpMag") > 1, 4000));
        // The bump tints the accelerometer bar's background red.
        assertEquals(Color.parseColor("#33FF0000"), ((ColorDrawable) activity.pbAccel.getBackground()).getColor());
        // The bump records lastCall even while FREE, and the 6 s wait below shows that no call is
        // started then.
        assertTrue(MainActivity.lastCall > 0);
        runUntil(() -> false, 6000);
        assertNull(shadowOf(activity).getNextStartedActivity());

        device(activity).put("isLocked", "1");
        device(activity).put("ICEN", "\"0821234567\"");
        // lastCall is reset to 0 before the armed bump.
        MainActivity.lastCall = 0L;
        bump.run();
        // The wait allows up to 9 s, since a reply must first bring isLocked 1 and ICEN to the app
        // before the bump can lead to a call.
        assertTrue(runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 9000));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the ICEN number taken from the server's reply.
        assertEquals("tel:0821234567", call.getDataString());
        // Placing the call does not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
