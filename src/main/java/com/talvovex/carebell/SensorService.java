/*
 * Runs in the background as the hub for the linked sensors. At creation it loads them from the
 * application, connects each one, and receives their connection and detection callbacks through
 * ConnectionEvent. Bound clients reach it through LocalBinder to add, remove, rename, connect or
 * power off sensors, and each add, remove or rename is also written to the application's store. A
 * detection brings MainActivity forward. startAlarm turns a detected state into repeating ringtone
 * and vibration rounds, driven by two CountDownTimers and two Handlers. The alarm's mode, round
 * count and repeat gap come from a JSON preference, and the running flag lives in the application
 * so repeated starts are ignored.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.talvovex.carebell.Sensor.CONN_STATE;
import com.talvovex.carebell.Sensor.DETECTION_STATE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorService extends Service implements ConnectionEvent{
    public static final String TAG = "SERVICE";
    public static final int NOTIFICATION_ID = 1111;
    public static final String SENSOR = "SENSOR";
    public static final String SHARED_PREFS_FILE = "carebell.db";

    protected SensorApplication app;
    /**
     * Filled from the application's saved sensors in onCreate. onCreate, addSensor and
     * removeSensor keep each sensor's position equal to its index in this list.
     */
    public ArrayList<Sensor> mSensorList;
    private SensorDatabase mLog;
    private BluetoothAdapter mBluetoothAdapter;
    private PendingIntent mPendingIntent = null;
    private Notification.Builder mBuilder = null;

    private boolean service_start = false;
    /**
     * Set when a CONNECTED event leaves exactly one sensor connected, and cleared when a
     * DISCONNECTED event leaves none; see onStatusChanged.
     */
    private boolean mConnectNotification = false;
    /**
     * Alarm settings read from the KEY_ALARM_SETTING JSON in startAlarm: howto picks ringtone
     * and/or vibration, howlong the number of 30 s rounds, and howoften the gap before the next
     * cycle. On a JSON error they keep their previous values.
     */
    private int mAlarmHowTo = 0;
    private int mAlarmHowLong = 0;
    private int mAlarmHowOften = 0;
    /**
     * Rounds wanted per cycle and rounds finished so far, with one pair for sound and one for
     * vibration; the runnables reset the finished counts when each cycle starts.
     */
    private int mSoundLoopCount = 0;
    private int mVibeLoopCount = 0;
    private int mSoundFinishCount = 0;
    private int mVibeFinishCount = 0;

    /**
     * Base repeat gap in milliseconds: 300000 ms is five minutes, so howoften 1, 2, 3 and 4 wait
     * 5, 10, 20 and 30 minutes between cycles.
     */
    private static final int TIMER_PERIOD = 300000;

    private Vibrator mVibe;
    private MediaPlayer mMp;
    private RingtoneManager mRingtoneMgr;


    /**
     * Both handlers are created in onCreate, which runs on the main thread, so the alarm runnables
     * are posted to the main looper.
     */
    private Handler hVibe, hRingTone;

    private final IBinder mBinder = new LocalBinder();


    /**
     * Registered in onCreate for adapter state changes only. When Bluetooth turns off, every
     * sensor is disconnected and MainActivity is told with ACTION_GATT_STATUS; all other states
     * are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state) {
                        case BluetoothAdapter.STATE_OFF:
                        {
                            for (int i=0;i<mSensorList.size();i++) {
                                Sensor curSensor = mSensorList.get(i);
                                curSensor.disconnect(true);
                            }

                            infoUI("ACTION_GATT_STATUS");
                        }
                        break;
                    }
                    break;
            }
            Log.w(TAG, "Boradcast receiver " + action);
        }
    };

    /**
     * Maps the result code of an SMS send broadcast to a toast; codes not listed show nothing.
     */
    private final BroadcastReceiver mSendReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(getResultCode()){
                case Activity.RESULT_OK:
                    // 전송 성공
                    Toast.makeText(getApplicationContext(), "전송 완료", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // 전송 실패
                    Toast.makeText(getApplicationContext(), "전송 실패", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    // 서비스 지역 아님
                    Toast.makeText(getApplicationContext(), "서비스 지역이 아닙니다", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    // 무선(Radio)가 꺼져있음
                    Toast.makeText(getApplicationContext(), "무선(Radio)가 꺼져있습니다", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    // PDU 실패
                    Toast.makeText(getApplicationContext(), "PDU Null", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };

    /**
     * One vibration round lasts 30 s, with a 1 s buzz about every 3 s. Example: howlong 1 sets
     * mVibeLoopCount to 2, so the first onFinish makes the finished count 1, 2 <= 1 fails and the
     * timer restarts; the second makes it 2 and the cycle ends after 60 s. With a loop count of 0,
     * a single round runs.
     */
    private CountDownTimer mVibeTimer = new CountDownTimer(30000, 3000)
    {
        public void onTick(long millisUntilFinished)
        {
            mVibe.vibrate(1000);
        }

        public void onFinish() {
            mVibeFinishCount++;
            if (mVibeLoopCount <= mVibeFinishCount) {
                mVibeFinishCount = 0;
                mVibe.cancel();
                // The next cycle is scheduled by re-posting iVibe. howoften 0, or any other value
                // not listed, matches no case, so no further cycle runs.
                switch (mAlarmHowOften) {
                    case 1:
                        hVibe.postDelayed(iVibe, TIMER_PERIOD);
                        break;
                    case 2:
                        hVibe.postDelayed(iVibe, TIMER_PERIOD*2);
                        break;
                    case 3:
                        hVibe.postDelayed(iVibe, TIMER_PERIOD*4);
                        break;
                    case 4:
                        hVibe.postDelayed(iVibe, TIMER_PERIOD*6);
                        break;
                }
            }
            else {
                start(); // run another round of the timer
            }
        }
    };

    /**
     * Uses the same round logic as mVibeTimer, but every 2 s it restarts the player only if it has
     * stopped, so a short tone repeats and a long one is not cut off. mMp can be null after
     * AlarmSound(false) has released it, hence the checks.
     */
    private CountDownTimer mRingtoneTimer = new CountDownTimer(30000, 2000)
    {
        public void onTick(long millisUntilFinished)
        {
            if( (mMp != null) && (!mMp.isPlaying()) )
            {
                Log.w(TAG,"Alram Sound play...");
                mMp.start();
            }
        }
        public void onFinish()
        {
            mSoundFinishCount++;
            if (mSoundLoopCount <= mSoundFinishCount) {
                mSoundFinishCount = 0;
                if(mMp != null)
                {
                    Log.w(TAG,"Alram Sound stop...");
                    // Paused rather than released, so the next cycle can start the same player
                    // again.
                    mMp.pause();
                }
                switch (mAlarmHowOften) {
                    case 1:
                        hRingTone.postDelayed(iRingTone,TIMER_PERIOD);
                        break;
                    case 2:
                        hRingTone.postDelayed(iRingTone,TIMER_PERIOD*2);
                        break;
                    case 3:
                        hRingTone.postDelayed(iRingTone,TIMER_PERIOD*4);
                        break;
                    case 4:
                        hRingTone.postDelayed(iRingTone,TIMER_PERIOD*6);
                        break;
                }
            }
            else {
                start(); // run another round of the timer
            }
        }
    };

    /**
     * Starts a vibration cycle. The loop count comes from howlong (0 gives 1 round, 1 gives 2
     * rounds, 2 gives 6 rounds or 180 s, and other values give 1 round), and the finished count is
     * cleared so rounds are counted from zero.
     */
    Runnable iVibe = new Runnable() {
        @Override
        public void run() {
            mVibeFinishCount = 0;
            switch (mAlarmHowLong) {
                case 0:
                    mVibeLoopCount = 0;
                    break;
                case 1:
                    mVibeLoopCount = 2;
                    break;
                case 2:
                    mVibeLoopCount = 6;
                    break;
                default:
                    mVibeLoopCount = 0;
            }
            if( mVibe != null ) {
                mVibeTimer.start();
            }
        }
    };

    /**
     * Same as iVibe, but for the sound timer. It starts the timer even when mMp is null, in which
     * case the ticks do nothing.
     */
    Runnable iRingTone = new Runnable() {
        @Override
        public void run() {
            mSoundFinishCount = 0;
            switch (mAlarmHowLong) {
                case 0:
                    mSoundLoopCount = 0;
                    break;
                case 1:
                    mSoundLoopCount = 2;
                    break;
                case 2:
                    mSoundLoopCount = 6;
                    break;
                default:
                    mSoundLoopCount = 0;
            }
            mRingtoneTimer.start();
        }
    };

    /**
     * Lets a client bound in the same process get this service object directly from the IBinder
     * returned by onBind.
     */
    public class LocalBinder extends Binder {
        SensorService getService() {
            return SensorService.this;
        }
    }

    /**
     * The Bluetooth receiver and the link to the application come first. Then every saved sensor
     * is initialized with this service as its event listener, given its index as position, and
     * connected. A default-ringtone player and the two alarm handlers are created last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        IntentFilter intent_filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(mReceiver, intent_filter);

        app = (SensorApplication) getApplication();
        app.setService(this);
        mLog = app.getDB();
        mSensorList = app.getSavedSensors();

        for (int i=0;i<mSensorList.size();i++) {
            Sensor curSensor = mSensorList.get(i);
            curSensor.initialize(getApplicationContext(), this, mLog);
            curSensor.setPosition(i);
            curSensor.connect();
        }

        mRingtoneMgr = new RingtoneManager(getApplicationContext());
        // Default ringtone player. startAlarm replaces it when a ringtone has been picked, and
        // AlarmSound(false) releases it.
        mMp = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        mVibe = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (hVibe == null) {
            hVibe = new Handler();
        }
        if (hRingTone == null) {
            hRingTone = new Handler();
        }


        Log.d(TAG,"Service Create restart  " + Boolean.toString(service_start));

        service_start = true;
    }

    /**
     * Disconnects every sensor and stops any alarm before unregistering the Bluetooth receiver
     * registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i=0;i<mSensorList.size();i++) {
            Sensor curSensor = mSensorList.get(i);
            curSensor.disconnect(true);
        }
        stopAlarm();

        unregisterReceiver(mReceiver);

        Log.d(TAG, "Service Destroy");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);
        boolean result = pref.getBoolean("KEY_SERVICE_ON", false);

        Log.d(TAG, "Service onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        return true;
    }

    /**
     * Counts connected sensors by summing isConnected() over the list, then changes
     * mConnectNotification only at the edges. Example: with three sensors, the second one
     * connecting leaves the count at 2 and the flag unchanged.
     */
    @Override
    public void onStatusChanged(CONN_STATE state) {
        int connSensor = 0;

        for (int i=0;i<mSensorList.size();i++)
        {
            connSensor += mSensorList.get(i).isConnected();
        }

        if (state == CONN_STATE.CONNECTED) {
            if (connSensor == 1) {
                mConnectNotification = true;
            }
        }
        else if (state == CONN_STATE.DISCONNECTED) {
            if (connSensor == 0) {
                mConnectNotification = false;
            }
        }
    }

    /**
     * Only a DETECTED state acts. MainActivity is brought forward with ActionType
     * ACTION_DATA_AVAILABLE and the sensor's position, and CLEAR_TOP with SINGLE_TOP lets a
     * running instance receive the intent. A canceled PendingIntent is only logged.
     */
    @Override
    public void onDetect(Sensor sensor) {
        if (sensor.getCurDetectState() == DETECTION_STATE.DETECTED){
            int pos = sensor.getPosition();
            Bundle bdl = new Bundle();
            bdl.putString("ActionType", "ACTION_DATA_AVAILABLE");
            bdl.putInt("Position", pos);

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(bdl);

            PendingIntent sender = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                sender.send();
            }
            catch (CanceledException e) {
                Log.w(TAG, "Activity Pending Intent Canceled");
            }
        }
    }

    /**
     * Opens a compose screen for the number with the text prefilled and, if given, the stream URI
     * attached. NEW_TASK is required to start an activity from a service, and nothing happens if
     * no installed app handles sms: URIs.
     */
    public void composeMmsMessage(String number, String message, Uri mStreamUri)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("sms:" + number));
        intent.putExtra("sms_body", message);

        if (mStreamUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, mStreamUri);
        }

        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
    }

    /**
     * Starts MainActivity with only an ActionType extra; unlike onDetect, it adds no CLEAR_TOP or
     * SINGLE_TOP flags.
     */
    private void infoUI(String type) {
        Bundle bdl = new Bundle();
        bdl.putString("ActionType",type);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtras(bdl);
        PendingIntent sender = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);

        try {
            sender.send();
        }
        catch (CanceledException e) {
            Log.w(TAG, "Activity Pending Intent Canceled");
        }
    }

    public ArrayList<Sensor> getSensorList() {
        return mSensorList;
    }

    /**
     * The position is taken before the append, so with two sensors already listed the new one gets
     * position 2, its index after the add. When the default locale's display language is Korean,
     * the stock names CareBell (trimmed, any case) and Pee Sensor are replaced by Korean names; a
     * null name passes through unchanged.
     */
    public Sensor addSensor(String name, String addr, String date) {
        Sensor sensor = new Sensor(getApplicationContext(), this, mLog);
        Locale locale = Locale.getDefault();
        String lang = locale.getDisplayLanguage();
        if(lang.equals("한국어") && name != null) {
            if(name.trim().equalsIgnoreCase("CareBell"))
                name = "케어벨";
            else if(name.equals("Pee Sensor"))
                name = "피센서";
        }
        sensor.setName(name);
        sensor.setAddress(addr);
        sensor.setRegDate(date);
        sensor.setSensitivity(Sensor.SENSITIVITY_NORMAL);
        sensor.initialize();
        sensor.setLinked(true);
        sensor.setPosition(mSensorList.size());

        mSensorList.add(sensor);
        sensor.connect();
        app.insertSensor(sensor);

        return sensor;
    }

    /**
     * Returns null without changes if a sensor with the same Bluetooth address is already listed.
     * Otherwise it registers the device with the current date formatted as year-month-day.
     */
    public Sensor addSensor(BluetoothDevice bdev) {
        if (findSensor(bdev.getAddress()) != null) {
            Log.d(TAG,"Already linked sensor: " + bdev.getAddress());
            return null;
        }

        long now = System.currentTimeMillis();
        Date regDate = new Date(now);
        SimpleDateFormat regDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String formatDate = regDateFormat.format(regDate);

        return addSensor(bdev.getName(), bdev.getAddress(), formatDate);
    }

    /**
     * Unlinks and disconnects the sensor before taking it out of the list and the application's
     * store. Returns false for null or for a sensor not in the list.
     */
    public boolean removeSensor(Sensor sensor) {
        boolean result = false;
        if (sensor != null) {
            sensor.setLinked(false);
            sensor.disconnect(true);
            result = mSensorList.remove(sensor);
            // The sensors after it move up one place; their positions follow.
            for (int i=0;i<mSensorList.size();i++)
                mSensorList.get(i).setPosition(i);

            app.deleteSensor(sensor);
            Log.d(TAG, "Service Sensor List Length is " + mSensorList.size() );
        }
        return result;
    }

    public void renameSensor(Sensor sensor, String name) {
        sensor.setName(name);
        app.updateSensor(sensor);
        Log.d(TAG, "Service name changed: " + sensor.getName());
    }

    public void connectSensor(Sensor sensor) {
        if (sensor != null)
            sensor.connect();
    }

    public void disConnectSensor(Sensor sensor) {
        if (sensor != null)
            sensor.disconnect(true);
    }

    public void sensorInit(Sensor sensor) {
        if (sensor != null)
            sensor.sensor_init();
    }

    public void sensorPowerOff(Sensor sensor) {
        if (sensor != null)
            sensor.sensor_poweroff();
    }

    /**
     * Re-runs sensor_init after storing the new level.
     */
    public void setSensitivity(Sensor sensor, int level)
    {
        if (sensor != null)
        {
            sensor.setSensitivity(level);
            sensor.sensor_init();
        }
    }

    /**
     * Linear search that returns the first listed sensor whose address equals the argument, or
     * null when none matches or the list is empty.
     */
    public Sensor findSensor(String address) {
        Sensor sensor = null;

        for (int i=0;i<mSensorList.size();i++) {
            sensor = mSensorList.get(i);
            if ((sensor != null) &&
                    sensor.getAddress().equals(address))
                return sensor;
        }

        return null;
    }

    /**
     * A connected sensor in the detected state is first reset to NEED_INITIALIZED and the alarm is
     * stopped through the application; every connected sensor is then powered off. Sensors that
     * are not connected are disconnected instead.
     */
    public void allPowerOff()
    {
        Sensor sensor = null;

        for (int i=0;i<mSensorList.size();i++) {
            sensor = mSensorList.get(i);
            if (sensor != null && sensor.getCurConnState() == CONN_STATE.CONNECTED) {
                if (sensor.getCurDetectState() == DETECTION_STATE.DETECTED) {
                    sensor.setCurDetectState(DETECTION_STATE.NEED_INITIALIZED);
                    app.stopAlarm();
                }
                sensor.sensor_poweroff();
            }
            else
                sensor.disconnect(true);
        }
    }

    public boolean hasSensor() {
        return (mSensorList.size() > 0);
    }

    /**
     * Returns early if the application already reports an alarm or no listed sensor is DETECTED.
     * Sound plays only if a ringtone URI was picked and a player could be made from it, so howto 0
     * with no pick starts nothing. The application's alarm flag is set only if sound or vibration
     * actually starts.
     */
    public void startAlarm() {

        if( app.isAlarmEnabled() )
        {
            Log.d(TAG, "Alarm is running already!!!");
            return;
        }

        boolean all_not_detected = true;
        for (int i=0;i<mSensorList.size();i++) {
            Sensor curSensor = mSensorList.get(i);
            if (curSensor.getCurDetectState() == DETECTION_STATE.DETECTED) {
                all_not_detected = false;
                break;
            }
        }
        if( all_not_detected )
            return;

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);

        boolean bvibration = false, bringtone = false;

        // The default JSON gives howto 0, howlong 0 and howoften 0: ringtone only, one round, no
        // repeat.
        String values = pref.getString("KEY_ALARM_SETTING", "{\"howto\":0,\"howlong\":0,\"howoften\":0}");
        try {
            JSONObject jObj = new JSONObject(values);
            mAlarmHowTo = jObj.getInt("howto");
            mAlarmHowLong = jObj.getInt("howlong");
            mAlarmHowOften = jObj.getInt("howoften");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // howto 0 gives sound only, 1 both, 2 vibration only, 3 neither, and any other value both.
        switch (mAlarmHowTo) {
            case 0:
                bvibration = false;
                bringtone = true;
                break;
            case 1:
                bvibration = true;
                bringtone = true;
                break;
            case 2:
                bvibration = true;
                bringtone = false;
                break;
            case 3:
                bvibration = false;
                bringtone = false;
                break;
            default:
                bvibration = true;
                bringtone = true;
        }

        String pick = pref.getString("KEY_RINGTONE_ALARM", "");

        if( (pick!=null) && (pick.isEmpty()==false) ){
            Uri uri = Uri.parse(pick);
            Log.d(TAG, "RING TONE IS ....android.intent.extra.ringtone.PICKED_URI");
            if ((uri != null) && (mRingtoneMgr != null)) {
                // The previous player is released before being replaced. If the new one cannot be
                // created, mMp stays null and sound is dropped.
                if (mMp != null) mMp.release();
                mMp = MediaPlayer.create(this, uri);
                if (mMp == null) bringtone = false;
            } else {
                bringtone = false;
            }
        }else{
            Log.d(TAG, "RING TONE PICKER IS NULL....");
            bringtone = false;
        }

        AlarmSound(bringtone);
        AlarmVibration(bvibration);
        if( bringtone || bvibration )
            app.setAlarmState(true);
    }

    /**
     * Clears the application's alarm flag first, so startAlarm can run again, then cancels both
     * outputs.
     */
    public void stopAlarm() {
        app.setAlarmState(false);
        AlarmSound(false);
        AlarmVibration(false);
    }

    /**
     * Enabling posts iRingTone after 100 ms. Disabling removes any pending iRingTone, which also
     * drops a cycle waiting out the howoften gap, then cancels the timer and releases the player;
     * only startAlarm with a picked ringtone creates a new one.
     */
    public void AlarmSound(boolean enable) {

        if( enable ) {
            hRingTone.postDelayed(iRingTone, 100);
        }
        else {
            hRingTone.removeCallbacks(iRingTone);

            mRingtoneTimer.cancel();
            if(mMp != null) {
                mMp.stop();
                mMp.release();
                mMp = null;
            }
        }

    }

    /**
     * Same as AlarmSound, but for vibration: disabling removes a pending iVibe, cancels the timer
     * and stops any buzz in progress.
     */
    public void AlarmVibration(boolean enable) {

        if( enable ) {
            hVibe.postDelayed(iVibe, 100);
        }
        else {
            hVibe.removeCallbacks(iVibe);

            mVibeTimer.cancel();
            mVibe.cancel();
        }

    }
}
