/*
 * Runs a vehicle-tracking screen: once a second a timer task gathers the accelerometer bump size,
 * the bound location service's latest fix and the battery state into one shared JSON status. It
 * posts that status to the host typed into CNAME, backing off from 20 seconds towards an hourly
 * interval while nothing moves. A bump above 1.0 shortens the interval and, if no call was placed
 * in the last two minutes, waits five seconds and dials the ICEN number when the server's last
 * reply left isLocked non-zero. Status replies set the lock display and refill the ICEN and VREG
 * fields, and failed status posts are buffered and retried one per post cycle. All HTTP goes
 * through the static sendJSON on AsyncTask pool threads, while the sensor listener, the timer task
 * and the tasks share the accel window, jsonObj, lastCall and isLocked.
 */
package org.za.sullivan.trackmyvehicle;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only checks grants
     * under this code, and checkPermissions reuses it when it calls that method directly.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Every runtime permission checked at start-up; onRequestPermissionsResult treats each one as
     * mandatory except ACTIVITY_RECOGNITION and ACCESS_BACKGROUND_LOCATION, whose denial is
     * tolerated.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.ACTIVITY_RECOGNITION", "android.permission.POST_NOTIFICATIONS",
            "android.permission.CALL_PHONE", "android.permission.INTERNET", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS", "android.permission.WAKE_LOCK", "android.permission.READ_SMS",
            "android.permission.RECEIVE_SMS"};

    LocationCheckService mService = null;
    /**
     * Gates Contemplate's GPS block: false until onServiceConnected has stored mService, and false
     * again after onServiceDisconnected, so no fix is read while unbound.
     */
    boolean mBound = false;
    public SharedPreferences sharedPreferences;

    private SensorManager mSensorManager;
    private Sensor mPressure;

    private Sensor mAccelerometer;
    private Sensor mStepCounter;

    public EditText etCNAME;
    public EditText etICEN;
    public EditText etVREG;

    public TextView tvisLocked;
    public TextView tvlastCall;
    public TextView tvlastPost;

    public LinearLayout layoutId;

    public ProgressBar pbAccel;
    /**
     * Per-axis accelerometer window since the last post, where [axis][0] is the lowest reading and
     * [axis][1] the highest. The 999/-999 start lets the first reading replace both, and
     * Contemplate restores these values after each post.
     */
    public volatile float[][] accel = {{999, -999}, {999, -999}, {999, -999}};


    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;

    /**
     * Id of the ongoing notification posted in onCreate; another notify with the same id would
     * replace it.
     */
    public volatile int notificationID = 0;
    /**
     * Status snapshot shared by the timer thread, which keeps adding fields, and the posting
     * tasks, which serialise it; GUID is put into it once at the end of initialize.
     */
    public volatile JSONObject jsonObj = new JSONObject();
    /**
     * Copies of failed status posts in the order they failed; POSTToNode appends at the end and
     * POSTBufferToNode takes from the end.
     */
    public volatile List<JSONObject> jsonBufferList = Collections.synchronizedList(new ArrayList<>());

    // Each thread reads the reply of its own last sendJSON, so concurrent requests don't overwrite it.
    public static final ThreadLocal<JSONObject> jsonRespObj = new ThreadLocal<>();
    /**
     * Lock state from the last successful status reply: 0 shows FREE, 1 shows ARMED, any other
     * value shows PANIC, and any non-zero value lets a bump place a call.
     */
    public static volatile int isLocked;

    /**
     * Last reply body or exception text from sendJSON, shared by all threads; each task passes it
     * to publishProgress right after its own call.
     */
    public static volatile String msg;

    public Timer timer;
    public TimerTask task;

    public static String apiBaseUrl;
    /**
     * Count of sendJSON calls under way, raised on entry and lowered just before the return.
     */
    public static volatile int NodeReqsInProgress;

    /**
     * Epoch seconds of the last status post; starting at the current time delays the first post
     * until postIntrvl (20 s) has passed.
     */
    public Long lastPost = System.currentTimeMillis() / 1000;
    /**
     * Epoch seconds of the last panic-call attempt; starting at 0 lets the first bump call at
     * once. Both the call rule and the green bar key on it being more than 120 s old.
     */
    public static volatile Long lastCall = 0L;
    /**
     * Seconds between status posts: a bump sets it to 1 or 20, each post turns it into 20 or
     * doubles it, and every tick caps it at 3600.
     */
    public Integer postIntrvl = 20;

    //**************************************************************************************************
    @Override
    public void onBackPressed () {
        // Sends the task to the background instead of finishing, so the timer, the sensor listener
        // and the wake lock from initialize keep running.
        moveTaskToBack(true);
    }

    //**************************************************************************************************
    @Override
    protected void onDestroy() {
        // Releases what initialize() took, so a recreated activity (e.g. on rotation) doesn't pile
        // them up.
        timer.cancel();
        mSensorManager.unregisterListener(mSensorEventListener);
        unbindService(connection);
        // Releases the partial wake lock that initialize acquired without a timeout.
        wakeLock.release();
        super.onDestroy();
    }

    //**************************************************************************************************
    // add permissions by ammending REQUIRED_SDK_PERMISSIONS and onRequestPermissionsResult()
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i("***TMV***", "onCreate");
        super.onCreate(savedInstanceState);

        //Bring activity to foreground if notification is tapped
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification relaunches MainActivity as a launcher entry, which brings the
        // running task to the front.
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // The channel and the ongoing notification are only created on API 29 and above; the
        // channel id "797" ties the builder to the channel made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {   //Make sure API LEVEL>=29 for next...
                NotificationChannel nC = new NotificationChannel("797", "TMV", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager       nM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                nM.createNotificationChannel(nC);
                NotificationCompat.Builder nB = new NotificationCompat.Builder(this,"797");
                nB.setSmallIcon(R.mipmap.ic_launcher);
                nB.setContentTitle("Track My Vehicle");
                nB.setColorized(true);
                nB.setContentIntent(pendingIntent);     //Bring app to foreground of window
                // Ongoing, so the user can't swipe the notification away while tracking runs.
                nB.setOngoing(true);
                nM.notify(notificationID, nB.build());
       }

        // Permission requests are answered asynchronously; onCreate carries on to build the layout
        // and call initialize without waiting for the answer.
        checkPermissions();

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Pads the root view by the system bar insets, since edge-to-edge drawing would otherwise
        // put content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initialize();
    }

 //**************************************************************************************************

    protected void checkPermissions() {
        Log.i("***TMV***", "checkPermissions()");

        // Drawing over other apps isn't a runtime permission, so the user is sent to the system
        // settings screen for this package instead.
        if (!Settings.canDrawOverlays(this)) { //SYSTEM_ALERT_WINDOW
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 0);
        }

        final List<String> missingPermissions = new ArrayList<String>();
        // check all required dynamic permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // With nothing missing no dialog appears, so the result handler is called directly
            // with a grant for every permission and takes the same path as a granted request.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
        }
    }

 //**************************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("***TMV***", "onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Walks the answer from the end; the first denied mandatory permission it meets
                // shows a toast and finishes the activity. Empty arrays, as from a cancelled
                // dialog, pass the loop as if granted.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED
                            && !permissions[index].equals("android.permission.ACTIVITY_RECOGNITION")
                            && !permissions[index].equals("android.permission.ACCESS_BACKGROUND_LOCATION")
                            ) {
                        Log.e("***TMV***", "Required permission '" + permissions[index] + "' not granted, exiting");
                        Toast.makeText(this, "Required permission '" + permissions[index] + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                break;
        }

        // Reached for any other request code too, not only once every mandatory permission is
        // granted.
        Log.i("***TMV***", "onRequestPermissionsResult GotAllPerms - CARRY ON");

     }

 //**************************************************************************************************
    private void initialize() {
        Log.i("***TMV***", "initialize()");

        final Button button = findViewById(R.id.btnUnlock);
        final TextView tvGUID = findViewById(R.id.GUID);
        final TextView tvVERN = findViewById(R.id.VERN);
        etCNAME = findViewById(R.id.CNAME);
        // Losing focus saves CNAME in this activity's preferences and points apiBaseUrl at it at
        // once, so the next request goes to the new host.
        etCNAME.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange (View v, boolean hasFocus) {
                if (!hasFocus) {
                    sharedPreferences = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("CNAME", String.valueOf(etCNAME.getText()));
                    apiBaseUrl = String.valueOf(etCNAME.getText());
                    editor.commit();
                }
            }
        });
        etICEN = findViewById(R.id.ICEN);
        etICEN.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange (View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The tag holds the value last received from the server, so only text that
                    // differs from it is posted as a k/v pair to /tmv/device/; leaving the field
                    // unchanged sends nothing.
                    if (!String.valueOf(etICEN.getText()).equals(etICEN.getTag())) {
                        new POSTvToNode(jsonObj, "ICEN", String.valueOf(etICEN.getText())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
        etVREG = findViewById(R.id.VREG);
        etVREG.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange (View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Same rule as for ICEN, posted under the key "VREG".
                    if (!String.valueOf(etVREG.getText()).equals(etVREG.getTag())) {
                        new POSTvToNode(jsonObj, "VREG", String.valueOf(etVREG.getText())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // The unlock button only re-enables the three edit fields.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etCNAME.setEnabled(true);
                etICEN.setEnabled(true);
                etVREG.setEnabled(true);
            }
        });

        tvisLocked = findViewById(R.id.isLocked);
        tvlastCall = findViewById(R.id.lastCall);
        tvlastPost = findViewById(R.id.lastPost);

        layoutId = findViewById(R.id.layoutId);

        pbAccel = findViewById(R.id.Accel);
        // With a max of 100, Contemplate's bump*100 fills the bar exactly at a bump of 1.0, the
        // same threshold that counts as a bump.
        pbAccel.setMax(100);

        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // The GUID is generated on the first run, marked by the "NotSet" default, and kept in
        // preferences; it identifies the device in every payload.
        String GUID = sharedPreferences.getString("GUID", "NotSet");
        if (GUID.equals("NotSet")) {
            GUID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("GUID", GUID);
            editor.commit();
        }
        tvGUID.setText(GUID);
        // Until a host is entered the placeholder text becomes apiBaseUrl, so requests can't reach
        // a server until CNAME is set.
        String CNAME = sharedPreferences.getString("CNAME", "!!!SET ME!!!");

        apiBaseUrl = CNAME;
        etCNAME.setText(CNAME);
        //Update w/GitVers
        String VERN = "20250805-1729";
        // Version label shown on screen and also sent as VERN in the startup PUT below.
        tvVERN.setText(VERN);
        // ICEN and VREG start empty and are filled from the first successful status reply.
        etICEN.setText("");
        etVREG.setText("");

        Intent locServiceStartIntent = new Intent(this, LocationCheckService.class);
        // Started as a foreground service so it keeps running, then bound separately below so
        // mService can be read; the binding completes later, in connection.
        this.startForegroundService(locServiceStartIntent);

        Intent serviceIntent = new Intent(this, LocationCheckService.class);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMV::MyWakelockTag");
        // Held until onDestroy, keeping the CPU awake for the one-second timer.
        wakeLock.acquire();
        Log.i("***TMV*** WakeLock: ", wakeLock.toString());

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Only created here; Contemplate acquires it on each tick.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
        Log.i("***TMV*** WiFiLock: ", wifiLock.toString());

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Pressure and step-counter events reach the same listener, which only acts on
        // accelerometer readings.
        mSensorManager.registerListener(mSensorEventListener, mPressure, SensorManager.SENSOR_DELAY_NORMAL);

        // Optionally, use the TYPE_LINEAR_ACCELERATION type if you don't want to include gravity.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        mStepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        mSensorManager.registerListener(mSensorEventListener, mStepCounter, SensorManager.SENSOR_DELAY_NORMAL);

        // Announces the device with empty ICEN and VREG; the server's values come back later in
        // status replies.
        new PUTStartupToNode(GUID, VERN, "", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        task = new Contemplate();
        timer = new Timer();
        // Delay 0 and period 1000 ms; Timer runs Contemplate on its own background thread, which
        // is why its UI changes go through runOnUiThread.
        timer.schedule(task, 0, 1000);  //run Contemplate() every second

        try {
            jsonObj.put("GUID",GUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    //**************************************************************************************************
    class Contemplate extends TimerTask { //run every second
        /**
         * Each tick computes the bump, refreshes jsonObj, updates the countdown labels, may start
         * a panic call and posts once postIntrvl has passed.
         */
        public void run() {

            wifiLock.acquire();
            float bump;

            Log.i("***TMV*Contemplate**", "Contemplate postIntrvl:" + postIntrvl + " lastPost:" + lastPost + " lastCall:" + lastCall);

            //BUMP
            bump = 0.0f;
            for (int axis = 0; axis < 3; axis++) {
                // Bump is the sum of each axis's max minus min since the last post. Example: x 9.6
                // to 9.9, y 0.1 to 0.5, z -0.2 to 0.3 gives 0.3+0.4+0.5 = 1.2, over the 1.0
                // threshold. With no reading since a reset, each axis adds -999-999 = -1998, so
                // bump is -5994.
                bump = bump + accel[axis][1] - accel[axis][0];
            }
            try {
                // Device time in epoch seconds; POSTToNode's buffer rule compares these values
                // between failed posts.
                jsonObj.put("devEpoch", System.currentTimeMillis() / 1000);
                jsonObj.put("bumpMag", bump);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            //GPS
            if(mBound) {
                Location loc = mService.getLocationFromservice();
                int satellites;
                try {
                    // A fix without extras throws here and is recorded as 0 satellites.
                    satellites = loc.getExtras().getInt("satellites");
                } catch (Exception e) {
                    e.printStackTrace();
                    satellites = 0;
                }
                try {
                    jsonObj.put("satellites", satellites);
                    jsonObj.put("gpsEpoch", loc.getTime() / 1000);
                    jsonObj.put("lat", loc.getLatitude());      //decimal degrees
                    jsonObj.put("lon", loc.getLongitude());     //decimal degrees
                    jsonObj.put("alt", loc.getAltitude());      //metres above WGS84 reference
                    jsonObj.put("vel", loc.getSpeed());         //metres/sec
                    jsonObj.put("acc", loc.getAccuracy());      //accuracy in metres, at a 68% confidence level
                    jsonObj.put("provider", loc.getProvider());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            //POST/CALL STUFF
            if (lastCall < Instant.now().getEpochSecond() - 120) {
                // More than 120 s since the last call turns the bar's background translucent
                // green; otherwise the label counts down to the next allowed call, e.g. a call at
                // 1000 and now 1030 shows 120-30 = 90.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbAccel.setBackgroundColor(Color.parseColor("#3300FF00"));
                    }
                });
             } else {        //recent call
                runOnUiThread(new Runnable() {
                    @Override      //update tvlastCall as time until next call is allowed
                    public void run() {        //panic call at most every 2 mins
                        tvlastCall.setText(String.valueOf(120 - ((System.currentTimeMillis() / 1000) - lastCall)));
                    }
                });
            }

            if (bump < 5000.0F) {

                // A bump shortens the interval: to 1 s when a call is allowed, so a status post
                // and a fresh isLocked follow within seconds, otherwise to 20 s.
                if (bump > 1.0F) {
                    postIntrvl = 20;    //on a bump, post more frequently
                    if (lastCall < Instant.now().getEpochSecond() - 120) {
                        postIntrvl = 1;
                    }
                    runOnUiThread(new Runnable() {
                        @Override      //change BG of pbAccel for some time
                        public void run() {
                            pbAccel.setBackgroundColor(Color.parseColor("#33FF0000"));
                        }
                    });

                    if (lastCall < Instant.now().getEpochSecond() - 120) {      //call at most every 2 mins
                        // lastCall is stamped before the sleep, so the ticks during those 5 s
                        // don't start another thread. After the wait, isLocked may have been
                        // updated by the 1 s status post, and any non-zero value dials the ICEN
                        // field's text with ACTION_CALL.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    lastCall = Instant.now().getEpochSecond();
                                    sleep(5000);            //wait 5secs to establish lock state
                                    if (isLocked != 0) {
                                        Log.i("***TMV***", "!!CALL!!" + String.valueOf(isLocked));
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + etICEN.getText()));
                                        startActivity(intent);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override      //update tvlastPost as time-to-post
                    public void run() {
                        // Seconds left until the next post, e.g. lastPost 1000, postIntrvl 20 and
                        // now 1010 show 11; the +1 matches the strict comparison below, which
                        // first posts at 1021, when this shows 0.
                        tvlastPost.setText(String.valueOf(lastPost + postIntrvl + 1 - (System.currentTimeMillis() / 1000)));
                    }
                });

                // Posts once strictly more than postIntrvl seconds have passed since lastPost.
                if (lastPost < Instant.now().getEpochSecond() - postIntrvl) {

                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // A null receiver returns the current sticky battery intent without
                    // registering anything; -1 marks a missing extra.
                    Intent batteryStatus = registerReceiver(null, ifilter);
                    try {
                        jsonObj.put("chargeLevel", batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                        jsonObj.put("chargePlug", batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // lastPost and the accel window are reset before the post is queued, so the
                    // next bump measures only motion after this post.
                    lastPost = Instant.now().getEpochSecond();
                    for (int axis = 0; axis < 3; axis++) {
                        accel[axis][0] = 999;
                        accel[axis][1] = -999;
                    }

                    // The task gets jsonObj itself, so the body is whatever jsonObj holds when the
                    // pool thread serialises it.
                    new POSTToNode(jsonObj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    if (jsonBufferList.size() > 0) {
                        // At most one buffered entry is retried per post.
                        new POSTBufferToNode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // Backoff: 1 becomes 20, any other value doubles (20, 40, 80 … 2560, 5120),
                    // and the check below caps it at 3600, so a still vehicle settles at hourly
                    // posts.
                    if (postIntrvl < 20) {
                        postIntrvl = 20;
                    } else {
                        postIntrvl = postIntrvl * 2;
                    }
                }

                // Checked on every tick, not only after a post.
                if (postIntrvl > 3600) {
                    postIntrvl = 3600;      //once an hour
                }

                // A bump of 1.2 gives 120 and an idle window gives a negative value; the bar
                // clamps both into its 0 to 100 range.
                int iBump = (int) (bump * 100);
                pbAccel.setProgress(iBump);
            }
        }

    } //**************************************************************************************************

    /**
     * Synchronous HTTP call used by every task: it sends jsonStr to pth with meth and returns the
     * status code, or 600 when any step throws. The parsed reply goes to this thread's jsonRespObj
     * and the raw text to msg. It blocks, so it must run off the UI thread.
     */
    public static int sendJSON (String meth, String pth, String jsonStr) {

        NodeReqsInProgress ++;
        // 600 stays the result whenever any step throws; jsonRespObj is reset just below, so a
        // failed call leaves an empty object rather than the previous reply.
        int respCode = 600;     //non "standard" so unlikely and easy to find

        Log.i("***TMV*sendJSON**", jsonStr);
        // Per thread: the caller reads it after returning, on the same thread.
        jsonRespObj.set(new JSONObject());

        HttpURLConnection conn = null;
        try {
        // MUST run in background! - not on UI Thread and protect as watchdog cant kill us
        // If unconnected will hang at openconnection...

        conn = (HttpURLConnection) new URL(pth).openConnection();
                          conn.setDoInput(true);
                          conn.setDoOutput(!meth.equals("GET"));   //POST/PUT write a body
                          // Each wait, connecting and then reading, is bounded to 6 s.
                          conn.setConnectTimeout(6000);
                          conn.setReadTimeout(6000);
                          conn.setUseCaches(false);

                          conn.setRequestMethod(meth);
                          conn.setRequestProperty("User-Agent", "TMV");
                          conn.setRequestProperty("Content-Type", "application/json; utf-8");
                          conn.connect();

            if (!meth.equals("GET")) { //POST/PUT
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.writeBytes(jsonStr);
                        dos.flush();
                        dos.close();
                    }

            // For a status of 400 or above, getInputStream below throws, so the catch replaces
            // this code with 600 and msg with the exception text.
            respCode = conn.getResponseCode();   //blocking
            Log.i("***TMV*sendJSON**", "RespCode:" + respCode);

            //authorisation fail throws FileNotFoundException
            DataInputStream dis = new DataInputStream(conn.getInputStream()); //blocking?
            byte[] bb = new byte[8192];
            // The reply body is read until it ends, up to 8192 bytes.
            int len = 0, n;
            // Stops at the end of the stream, or once 8192 bytes are read, when the remaining
            // length of 0 makes read return 0; a longer reply is cut there.
            while ((n = dis.read(bb, len, 8192 - len)) > 0) {
                len += n;
            }
            dis.close();

            // Decoded with the platform default charset.
            msg = new String(bb,0,len);
            Log.i("***TMV*sendJSON**", "DIS: " + msg);

            String contentType = conn.getHeaderField("Content-Type");
            // The media type matches ignoring case and parameters such as charset. A reply without
            // the header is tried as JSON too; other types leave jsonRespObj as the empty object.
            if(contentType == null || contentType.split(";")[0].trim().equalsIgnoreCase("application/json")) {
                // string 'respone' in to jsonRespObj with ICEN, VREG, isLocked..
                try {
                    jsonRespObj.set(new JSONObject(msg));
                } catch ( JSONException err) {
                    Log.d("***TMV*Error", err.toString());
                }
            }
        }

        catch(Exception e) {
            //Timeout(ETIMEDOUT) UnknownHost Unknown CXFailed(ECONNREFUSED)
            msg = e.toString();
            respCode = 600;
            Log.e("***TMV***", e.toString());
        }
        finally {
            if (conn != null) {
                conn.disconnect();      //also on error replies and timeouts
            }
        }

        NodeReqsInProgress --;
        return respCode;

    } //**************************************************************************************************

    /**
     * Posts the status snapshot to /tmv/status/. On a 200 it applies the reply to the lock display
     * and fields, otherwise it buffers a copy for a later retry.
     */
    private class POSTToNode extends AsyncTask<String, String, String> {
        private JSONObject payload;

        public POSTToNode(JSONObject json) {    //On UI Thread
            Log.i("***TMV***", "POSTToNode");
            payload = json;
        }
        @Override
        protected String doInBackground(String... params) {
            int respCode = sendJSON("POST", "https://" + apiBaseUrl + "/tmv/status/", payload.toString()); //!!!!!ALWAYS on BACKGROUND!!!!!!
            if (respCode == 200) {
                try {
                    // The reply must carry ICEN, reg and isLocked; a missing key raises
                    // JSONException, which is rethrown as a RuntimeException on the pool thread.
                    String ICEN = jsonRespObj.get().getString("ICEN");
                    String VREG = jsonRespObj.get().getString("reg");
                    isLocked = jsonRespObj.get().getInt("isLocked");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Defaults to PANIC on a transparent background and is then overridden
                            // for 0 and 1, so any other value stays PANIC.
                            tvisLocked.setBackgroundColor(Color.parseColor("#00FF8888")); //transparent
                            tvisLocked.setText("P A N I C");
                            if (isLocked == 0) {
                                tvisLocked.setBackgroundColor(Color.parseColor("#AA88FF88")); //greenish
                                tvisLocked.setText("FREE");
                            }
                            if (isLocked == 1) {
                                tvisLocked.setBackgroundColor(Color.parseColor("#AA8888FF")); //blueish
                                tvisLocked.setText("ARMED");
                            }

                            // A focused field is left alone so server values don't overwrite
                            // typing; the tag records the server value for the focus-loss check in
                            // initialize.
                            if (!etICEN.hasFocus()) {
                                etICEN.setText(ICEN);
                                etICEN.setTag(ICEN);
                            }
                            if (!etVREG.hasFocus()) {
                                etVREG.setText(VREG);
                                etVREG.setTag(VREG);
                            }
                        }
                    });
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {    //post failed: keep a copy in the buffer for a later retry
                try {
                    // The buffer is checked and added to under its lock, as a retry task may take
                    // from it at the same time.
                    synchronized (jsonBufferList) {
                        //If buffer not empty
                        if (jsonBufferList.size() > 0) {
                            //buffer at most one failed status per 5 minutes
                            JSONObject last = jsonBufferList.get(jsonBufferList.size()-1);
                            // Example: last buffered devEpoch 1000 and this one 1200 gives 200 <
                            // 300, so this failure is dropped; at 1300 it would be buffered.
                            if (payload.getInt("devEpoch") - last.getInt("devEpoch") < 300 ) {
                                return String.valueOf(respCode);
                            }
                        }

                        // Copied through its string form because payload is the live jsonObj,
                        // which Contemplate keeps changing.
                        JSONObject copy = new JSONObject(payload.toString());
                        jsonBufferList.add(copy);
                    }
                }  catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                Log.i("***TMV***", "jsonBufferList.size()=" + jsonBufferList.size());
            }
            publishProgress(String.valueOf(respCode), msg);
            return String.valueOf(respCode);
        }
    } //**************************************************************************************************

    /**
     * Sends one edited field as {GUID, k, v} to /tmv/device/; being static, it only reaches static
     * state such as apiBaseUrl and msg.
     */
    private static class POSTvToNode extends AsyncTask<String, String, String> {
        JSONObject payload = new JSONObject();

        public POSTvToNode(JSONObject json, String k, String v) {    //On UI Thread
            try {
                // If json has no GUID yet, the exception is printed and the payload goes out
                // without it.
                payload.put("GUID", json.getString("GUID"));
                payload.put("k", k);
                payload.put("v", v);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        @Override
        protected String doInBackground(String... params) {
            int respCode = sendJSON("POST", "https://" + apiBaseUrl + "/tmv/device/", payload.toString()); //!!!!!ALWAYS on BACKGROUND!
            publishProgress(String.valueOf(respCode), msg);
            Log.i("***TMV***", "POSTvToNode");
            return String.valueOf(respCode);
        }
    } //**************************************************************************************************
    /**
     * Sends the GUID, version, ICEN, VREG and the Build board, brand, display, manufacturer and
     * model with PUT to /tmv/device/, once per initialize.
     */
    private static class PUTStartupToNode extends AsyncTask<String, String, String> {
        private JSONObject payload = new JSONObject();

        public PUTStartupToNode(String guid, String vern,  String icen, String vreg) {    //On UI Thread
            try {
                payload.put("GUID", guid);
                payload.put("VERN", vern);
                payload.put("ICEN", icen);
                payload.put("VREG", vreg);
                payload.put("BOARD", Build.BOARD);
                payload.put("BRAND", Build.BRAND);
                payload.put("DISPLAY", Build.DISPLAY);
                payload.put("MANUFACTURER", Build.MANUFACTURER);
                payload.put("MODEL", Build.MODEL);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            int respCode = sendJSON("PUT", "https://" + apiBaseUrl + "/tmv/device/", payload.toString()); //!!!!!ALWAYS on BACKGROUND!
            publishProgress(String.valueOf(respCode), msg);
            Log.i("***TMV***", "PUTStartupToNode");
            return String.valueOf(respCode);
        }

    } //**************************************************************************************************
    private class POSTBufferToNode extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Sends only the newest buffered entry, one per post cycle. It leaves the buffer only
            // on a 200 reply. The entry itself is removed, as a failed post may add one meanwhile
            // and an earlier retry may remove one.
            JSONObject entry;
            synchronized (jsonBufferList) {
                if (jsonBufferList.isEmpty()) {     //an earlier retry sent the last one
                    return "";
                }
                entry = jsonBufferList.get(jsonBufferList.size()-1);
            }
            int respCode = sendJSON("POST", "https://" + apiBaseUrl + "/tmv/status/", entry.toString()); //blocking - on BACKGROUND!
            // Any other result leaves the entry in place, so the next post cycle tries the same
            // newest entry again.
            if (respCode == 200) {
                jsonBufferList.remove(entry);
            }
            publishProgress(String.valueOf(respCode), msg);
            return String.valueOf(respCode);
        }
    }
    //**************************************************************************************************
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationCheckService, cast the IBinder and get the service instance
            LocationCheckService.LocalBinder binder = (LocationCheckService.LocalBinder) service;
            // mService is stored before mBound is set, and mBound is what Contemplate checks
            // first.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only mBound is cleared; mService keeps its old reference but goes unused while
            // mBound is false.
            mBound = false;
        }
    }; //**************************************************************************************************

    /**
     * Registered for three sensors, but only accelerometer events widen the window that
     * Contemplate turns into a bump and resets after each post.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() { //React to sensor changes
        public void onSensorChanged(SensorEvent sensorEvent) {

            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                for (int axis = 0; axis < 3; axis++) {
                    // Example: a window of 0.1 to 0.5 on an axis and a reading of 0.7 raise the
                    // high to 0.7, giving a range of 0.6; a reading of 0.3 changes neither bound.
                    if (sensorEvent.values[axis] < accel[axis][0]) {    //window low
                        accel[axis][0] = sensorEvent.values[axis];
                    }
                    if (sensorEvent.values[axis] > accel[axis][1]) {    //window high
                        accel[axis][1] = sensorEvent.values[axis];
                    }
                }
            }
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

}
