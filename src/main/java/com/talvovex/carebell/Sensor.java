/*
 * Models one Bluetooth LE sensor tied to a stored address and drives its whole connection
 * lifecycle. connect() opens a GATT link, and the callback discovers services, marks the sensor
 * connected, enables notifications and logs a row to the sensor_log table. Incoming five-byte
 * packets pass through rxHandler, which updates detection, battery and power state and reports to
 * the ConnectionEvent listener and to local broadcasts. A dropped link starts a loop of
 * Handler-posted runnables: reconnect starts a scan, connectFailed retries after six seconds, and
 * a scan hit for mAddress closes the old GATT and calls connect() again. A forced disconnect or a
 * power-off packet stops that loop, and the context, database and listener must be supplied
 * through the three-argument constructor or initialize(...) before connecting.
 */
package com.talvovex.carebell;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Sensor {
    private final static String TAG = "Sensor";

    /**
     * Values for the "state" column written by insertDB, one per lifecycle event: link dropped,
     * services discovered, detection packet and sensor-init reply.
     */
    public static final int DB_STATE_DISCONNECTED = 0;
    public static final int DB_STATE_CONNECTED = 1;
    public static final int DB_STATE_DETECTED = 2;
    public static final int DB_STATE_DETECT_STARTED = 3;

    /**
     * mSensitivity is sent unchanged as the third byte of the init command in sensor_init, so
     * these values reach the sensor as written.
     */
    public static final int SENSITIVITY_HIGH = 0;
    public static final int SENSITIVITY_NORMAL = 1;
    public static final int SENSITIVITY_LOW = 2;

    /**
     * Only RX_SERVICE_UUID, RX_CHAR_UUID, TX_CHAR_UUID and CCCD are used here: commands are
     * written to RX_CHAR, packets arrive as notifications from TX_CHAR, and CCCD is the descriptor
     * written to switch those notifications on.
     */
    public  static  final  UUID TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public  static  final  UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public  static  final  UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public  static  final  UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public  static  final  UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public  static  final  UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public  static  final  UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public  static  final  UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Set to DETECTED by a detection packet, and back to NOT_DETECTED by a sensor-init reply or by
     * initialize().
     */
    enum DETECTION_STATE {
        NOT_DETECTED,
        DETECTED,
        NEED_INITIALIZED
    };

    /**
     * CONNECTED is set only after service discovery succeeds, not when the raw GATT link comes up,
     * so connect(), sensor_init and sensor_poweroff all key off that later point.
     */
    enum CONN_STATE {
        POWER_OFF,
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECING,
        DISCONNECTED,
        FORCE_DISCONNECTED,
        FAILED
    };

    /**
     * ACTIVATED after services are discovered, POWER_OFF after a power-off packet, and INITIALIZED
     * on each connect() and initialize().
     */
    enum ACTIVE_SATE {
        INITIALIZED,
        POWER_OFF,
        ACTIVATED
    };

    /**
     * Buckets filled by setBatteryLevel from the third byte of a received packet.
     */
    enum BATTERY_LEVEL {
        LEVEL_EMPTY,
        LEVEL_10,
        LEVEL_20,
        LEVEL_40,
        LEVEL_60,
        LEVEL_80,
        LEVEL_FULL
    }

    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter;
    public String mName;
    public String mAddress;
    public String mRegDate;
    public int mSensitivity;
    public CONN_STATE mCurConnState;
    public DETECTION_STATE mCurDetectState;
    public ACTIVE_SATE mCurActiveState;
    public BATTERY_LEVEL mBatteryLevel;
    /**
     * Gates only the debug-level entry logs in connect(), actionUI() and initialize().
     */
    private boolean debug = true;
    /**
     * Null until connect() creates it. disconnect(), cancel_connect() and close() set it back to
     * null, and callers check that before reusing it.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Runs reconnect, connectFailed and tryNewConnect, so removing callbacks on this handler
     * cancels the retry loop.
     */
    private Handler mAutoHandler = null;
    /**
     * Schedules the init retries (rxSensorInit) and the follow-up rxDetecMode refresh.
     */
    private Handler mQueryHandler = null;
    private Handler mReconnHandler = null;
    private Handler mDisconnectHandler = null;
    private Handler mServiceDiscoveredHandler = null;
    /**
     * Counts the init commands sent since the last init reply or service discovery; rxSensorInit
     * stops resending once it exceeds 3.
     */
    private int mQueryCount = 0;
    private long mConnectTime = 0;
    private long mDisconnectedTime = 0;
    private long mConnectingTime = 0;
    private long mDetectedTime = 0;
    private SensorDatabase mDB;
    private ConnectionEvent ce;
    private int mPosition;
    private boolean mLinked;
    private int mRetryCount = 0;
    /**
     * When true, a GATT disconnect callback does not restart the reconnect loop, and disconnect()
     * records FORCE_DISCONNECTED. connect() clears it again.
     */
    private boolean force_disconnect = false;

    /**
     * Leaves the context, adapter, handlers and listener null, so initialize(Context,
     * ConnectionEvent, SensorDatabase) must run before any Bluetooth or database method.
     */
    public Sensor() {
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the sensor must be built on
     * a thread that has one, and all posted runnables run there. Handlers are created only when an
     * adapter exists.
     */
    public Sensor(Context context, ConnectionEvent conn_event, SensorDatabase db) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter != null) {
            mAutoHandler = new Handler();
            mQueryHandler = new Handler();
            mReconnHandler = new Handler();
            mDisconnectHandler = new Handler();
            mServiceDiscoveredHandler = new Handler();
        }

        mDB = db;
        ce = conn_event;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getRegDate() {
        return mRegDate;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public CONN_STATE getCurConnState() {
        return mCurConnState;
    }

    public DETECTION_STATE getCurDetectState() {
        Log.v(TAG, "" + mPosition + " GET Current Detect State: " + mCurDetectState );
        return mCurDetectState;
    }

    public ACTIVE_SATE getCurActiveSate() {
        return mCurActiveState;
    }

    public BATTERY_LEVEL getBatteryLevel() { return mBatteryLevel; }

    public long getConnectedTime() {
        return mConnectTime;
    }

    public long getDisconnectedTime() {
        return mDisconnectedTime;
    }

    public long getDetectedTime() { return mDetectedTime; }

    public int getPosition() {
        return mPosition;
    }

    public boolean getLinked() {
        return mLinked;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAddress(String addr) {
        mAddress = addr;
    }

    public void setRegDate(String new_date) {
        mRegDate = new_date;
    }

    public void setSensitivity(int new_sen) {
        mSensitivity = new_sen;
    }

    public void setCurConnState(CONN_STATE new_conn) {
        mCurConnState = new_conn;
    }

    public void setCurActiveState(ACTIVE_SATE new_active) { mCurActiveState = new_active; }

    public void setPosition(int new_pos) {
        mPosition = new_pos;
    }

    public void setLinked(boolean new_linked) {
        mLinked = new_linked;
    }

    public void setCurDetectState(DETECTION_STATE new_detect) {
        mCurDetectState = new_detect;
        Log.v(TAG, "" + mPosition + " SET Current Detect State: " + mCurDetectState );
    }

    /**
     * Returns 1 only in CONNECTED; every other state, including CONNECTING, gives 0.
     */
    public int isConnected() {
        if(mCurConnState == CONN_STATE.CONNECTED)
            return 1;
        return 0;
    }

    /**
     * Buckets the raw byte by its lower bound: 35 gives LEVEL_20, 99 gives LEVEL_80, and anything
     * from 100 up gives LEVEL_FULL. rxHandler has already turned 255 into 0, so that byte reads as
     * LEVEL_EMPTY.
     */
    public void setBatteryLevel(int rxByte) {
        if(rxByte < 10 ) mBatteryLevel = BATTERY_LEVEL.LEVEL_EMPTY;
        else if(rxByte >= 10 && rxByte < 20) mBatteryLevel = BATTERY_LEVEL.LEVEL_10;
        else if(rxByte >= 20 && rxByte < 40) mBatteryLevel = BATTERY_LEVEL.LEVEL_20;
        else if(rxByte >= 40 && rxByte < 60) mBatteryLevel = BATTERY_LEVEL.LEVEL_40;
        else if(rxByte >= 60 && rxByte < 80) mBatteryLevel = BATTERY_LEVEL.LEVEL_60;
        else if(rxByte >= 80 && rxByte < 100) mBatteryLevel = BATTERY_LEVEL.LEVEL_80;
        else mBatteryLevel = BATTERY_LEVEL.LEVEL_FULL;
    }

    public String status() {
        String str;
        switch (mCurConnState) {
            case INITIALIZED :
                str = "";
                break;
            case CONNECTED :
                str = "";
                break;
            case DISCONNECTED :
                str = "";
                break;
            case FAILED :
                str = "";
                break;
            case DISCONNECING :
                str = "";
                break;
            case CONNECTING :
                str = "";
                break;
            default :
                str = "";
        }
        return str;
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xFF stops negative bytes from
     * sign-extending, so byte -86 becomes "aa" rather than "ffffffaa". Here the result is only
     * logged.
     */
    public String byteArrayToHex(byte[] a) {
        StringBuffer sb = new StringBuffer(a.length * 2);
        for (int i=0;i<a.length;i++){
            String hex = Integer.toHexString(a[i]&0xFF);
            if(hex.length()<2) {
                hex = "0" + hex;
            }
            sb.append(hex.substring(hex.length() - 2));
        }
        return sb.toString();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Starts service discovery and posts a 5-second watchdog. onServicesDiscovered cancels
            // the watchdog on success; otherwise serviceDiscoveredFailed restarts the reconnect
            // loop.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                if( mBluetoothGatt != null )
                    mBluetoothGatt.discoverServices();
                mServiceDiscoveredHandler.postDelayed(serviceDiscoveredFailed, 5000);
                Log.i(TAG, "" + mPosition + " Connected to GATT server."  );
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Records the drop time, a database row, the listener call and a broadcast. Unless
                // force_disconnect is set, reconnect is posted 100 ms later and begins scanning
                // for this address.
                mCurConnState = CONN_STATE.DISCONNECTED;
                mDisconnectedTime = System.currentTimeMillis();
                insertDB(Sensor.DB_STATE_DISCONNECTED);
                ce.onStatusChanged(mCurConnState);
                updateUI("ACTION_GATT_DISCONNECTED");
            if(!force_disconnect)
              mAutoHandler.postDelayed(reconnect, 100);
                Log.i(TAG, "" + mPosition + " Disconnected from GATT server.");
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The sensor becomes CONNECTED only here. It then enables notifications, resets both
            // counters and cancels every pending retry, timeout and watchdog runnable, so a late
            // timer cannot tear down the fresh link. On a failed status nothing changes, and the
            // watchdog posted at connect stays armed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "" + mPosition + " mBluetoothGatt onServicesDiscovered = " + mBluetoothGatt);
                mCurConnState = CONN_STATE.CONNECTED;
                mCurActiveState = ACTIVE_SATE.ACTIVATED;
                enableTXNotification();
                insertDB(Sensor.DB_STATE_CONNECTED);
                mRetryCount = 0;
                mQueryCount = 0;
                mConnectTime = System.currentTimeMillis();
                mAutoHandler.removeCallbacks(reconnect);
                mAutoHandler.removeCallbacks(connectFailed);
                mReconnHandler.removeCallbacks(connectStableCheck);
                mServiceDiscoveredHandler.removeCallbacks(serviceDiscoveredFailed);
                ce.onStatusChanged(mCurConnState);
                updateUI("ACTION_GATT_CONNECTED");
            } else {
                Log.w(TAG, "" + mPosition + " onServicesDiscovered received: " + status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads and notifications both go through rxHandler, so a packet is handled the same
            // way whichever path it arrived on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                rxHandler(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            rxHandler(characteristic);
        }
    };

    /**
     * Expects 0xAA at index 0, the command at index 1, a battery byte at index 2 and 0x55 at index
     * 4; bytes beyond the fifth are ignored. Shorter packets are dropped before any state changes.
     */
    private final void rxHandler(BluetoothGattCharacteristic characteristic) {
        final byte[] rx = characteristic.getValue();
        if (rx == null || rx.length < 5) {
            Log.w(TAG, "" + mPosition + " It\'s not pee sensor packet, length: " + (rx == null ? 0 : rx.length));
            return;
        }
        String rx_hex = byteArrayToHex(rx);
        Log.w(TAG, "" + mPosition + " rx received2: " + rx_hex);

        int rx_data [] = new int[5];
        boolean detected_flag = false;
        boolean sensor_init_flag = false;
        boolean battery_flag = false;
        boolean power_off_flag = false;

        // Reads each byte unsigned and replaces 255 with 0 before any check. The 170 and 85
        // framing tests are unaffected, but a 0xFF battery byte reads as empty.
        for(int i = 0; i < 5; i++) {
            rx_data[i] = (rx[i] & 0xFF);
            if(rx_data[i] == 255)
                rx_data[i] = 0;
        }

        // packet framed by header 0xAA and tail 0x55
        if(rx_data[0] == 170 && rx_data[4] == 85) {
            // Only one flag can be set per packet, and unknown commands change nothing. For
            // example, AA 82 3C 00 55 gives command 130 (detection) and battery byte 60, which
            // becomes LEVEL_60.
            switch (rx_data[1]) {
                case 130: // 감지 발생
                    detected_flag = true;
                    break;
                case 132: // 센서 초기화
                    sensor_init_flag = true;
                    break;
                case 131: // 배터리 잔량
                    battery_flag = true;
                    break;
                case 133: // 파워오프
                    power_off_flag =  true;
                    break;
                default:
            }
        }
        else {
            Log.w(TAG, "" + mPosition + " It\'s not pee sensor packet: " + rx[0]);
        }

        // Records the battery level and writes a five-byte frame with command 0x02 back to the
        // sensor. It then logs DB_STATE_DETECTED and stamps mDetectedTime before handing this
        // sensor to the listener, so the listener already sees DETECTED.
        if(detected_flag) {
            setBatteryLevel(rx_data[2]);
            writeRXCharacteristic(new byte[]{(byte) 0xAA, 0x02, 0x00, 0x00, 0x55});
            insertDB(Sensor.DB_STATE_DETECTED);
            mCurDetectState = DETECTION_STATE.DETECTED;
            mDetectedTime = System.currentTimeMillis();
            ce.onDetect(this);
        }

        // Cancels the pending rxSensorInit retry and resets mQueryCount, which stops sensor_init
        // from resending. It also restarts mConnectTime and posts rxDetecMode to send a second UI
        // refresh 3 s later.
        if(sensor_init_flag) {
            setBatteryLevel(rx_data[2]);
            mQueryHandler.removeCallbacks(rxSensorInit);
            mQueryCount = 0;
            mCurDetectState = DETECTION_STATE.NOT_DETECTED;
            updateUI("ACTION_SENSOR_INITIALIZE");
            mQueryHandler.postDelayed(rxDetecMode, 3000);
            mConnectTime = System.currentTimeMillis();
            insertDB(Sensor.DB_STATE_DETECT_STARTED);
        }

        if(battery_flag) {
            setBatteryLevel(rx_data[2]);
            updateUI("ACTION_SENSOR_BATTERY");
        }

        // Calls disconnect(true), which cancels the retry runnables and sets force_disconnect, so
        // the resulting drop does not start reconnecting.
        if(power_off_flag){
            mCurActiveState = ACTIVE_SATE.POWER_OFF;
            disconnect(true);
        }
    }

    /**
     * Sends one more ACTION_SENSOR_INITIALIZE broadcast; removing itself afterwards clears any
     * duplicate posts still queued on mQueryHandler.
     */
    private Runnable rxDetecMode = new Runnable() {
        @Override
        public void run() {
            updateUI("ACTION_SENSOR_INITIALIZE");
            mQueryHandler.removeCallbacks(rxDetecMode);
        }
    };

    /**
     * Starting from a count of 0, sensor_init raises it to 1, and the runs at 3, 6 and 9 s raise
     * it to 2, 3 and 4. The run at 12 s sees 4 > 3 and only broadcasts, so at most four init
     * commands go out unless an init reply cancels the timer first.
     */
    private Runnable rxSensorInit = new Runnable() {
        @Override
        public void run() {
            if(mQueryCount > 3)
                updateUI("ACTION_SENSOR_INITIALIZE");
            else
                sensor_init();
        }
    };

    /**
     * Does nothing unless CONNECTED. It sends command 0x04 with mSensitivity as its third byte, so
     * SENSITIVITY_LOW gives AA 04 02 00 55, and then arms the retry timer.
     */
    public void sensor_init() {
        if(mCurConnState != CONN_STATE.CONNECTED) {
            return;
        }
        writeRXCharacteristic(new byte[]{(byte) 0xAA, 0x04, (byte) mSensitivity, 0x00, 0x55});
        mQueryCount ++;
        mQueryHandler.postDelayed(rxSensorInit, 3000);
        updateUI("ACTION_SENSOR_INITIALIZE");
    }

    /**
     * Sets force_disconnect before sending command 0x05, so the link drop that follows power-off
     * does not start the reconnect loop.
     */
    public void sensor_poweroff() {
        if(mCurConnState != CONN_STATE.CONNECTED)
            return;
        force_disconnect = true;
        writeRXCharacteristic(new byte[]{(byte) 0xAA, 0x05, 0x00, 0x00, 0x55});
    }

    /**
     * Fires 6 s after reconnect started a scan that found nothing. It stops the scan and schedules
     * another one 1 s later, so a missing sensor is searched for in a roughly 7-second cycle until
     * disconnect(true), close() or a successful discovery cancels it.
     */
    private Runnable connectFailed = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "" + mPosition + " mBluetoothGatt connectFailed");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mRetryCount++;
            mAutoHandler.postDelayed(reconnect, 1000);
            mCurConnState = CONN_STATE.CONNECTING;
            updateUI("ACTION_GATT_CONNECTING");
        }
    };

    /**
     * Drops any existing GATT link, starts an LE scan that onLeScan checks against this sensor's
     * address, and arms connectFailed as the scan timeout.
     */
    private Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            if(mBluetoothGatt!=null) {mBluetoothGatt.disconnect();}
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mAutoHandler.postDelayed(connectFailed, 6000);
            Log.w(TAG, "" + mPosition + " mBluetoothGatt reconnect");
        }
    };

    /**
     * Runs 100 ms after a scan match. cancel_connect has already closed the old GATT by then, so
     * connect() builds a new one with connectGatt rather than reusing it.
     */
    private Runnable tryNewConnect = new Runnable() {
        @Override
        public void run() {
            mAutoHandler.removeCallbacks(tryNewConnect);
            Log.w(TAG, "" + mPosition + " try connect");
            connect();
        }
    };

    /**
     * Checks every scan result against mAddress, so mAddress must be set while a scan runs. A
     * match stops scanning, cancels the timeouts and closes the old GATT through cancel_connect,
     * then posts tryNewConnect.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if(mAddress.equals(device.getAddress())) {
                        Log.w(TAG, "" + mPosition + " mLeScanCallback Found device" + device.getAddress());
                        cancel_connect();
                        mAutoHandler.postDelayed(tryNewConnect, 100);
                    }
                    else {
                        Log.w(TAG, "" + mPosition + " mLeScanCallback my Addr:" + mAddress +
                                "  device:" + device.getAddress());
                    }
                }
            };

    private Runnable connectStableCheck = new Runnable() {
        @Override
        public void run() {
            if(mBluetoothGatt != null && mCurConnState != CONN_STATE.CONNECTED) {
                actionUI("ACTION_GATT_DISCONNECTED");
            }
            Log.w(TAG, "connectStableCheck start..");

        }
    };

    /**
     * Watchdog posted 5 s after the GATT link comes up; if discovery has not made the sensor
     * CONNECTED by then, the reconnect loop restarts.
     */
    private Runnable serviceDiscoveredFailed = new Runnable() {
        @Override
        public void run() {
            if(mCurConnState != CONN_STATE.CONNECTED)
                mAutoHandler.postDelayed(reconnect, 100);
        }
    };

    /**
     * Returns true when an attempt was started, not when the link is up; success arrives later
     * through the callback. It clears force_disconnect so later drops reconnect again, reuses an
     * existing GATT object through its own connect(), and otherwise calls connectGatt with
     * autoConnect false for a direct attempt.
     */
    public boolean connect() {
        if (debug) Log.d(TAG, "" + mPosition + " connect() called." );

        if (mBluetoothAdapter == null || mAddress == null) {
            Log.w(TAG, "" + mPosition + " BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if(mCurConnState == CONN_STATE.CONNECTED) {
            Log.w(TAG, "" + mPosition + " Already connected.");
            return false;
        }

        force_disconnect = false;
        mCurConnState = CONN_STATE.CONNECTING;
        mCurActiveState = ACTIVE_SATE.INITIALIZED;
        updateUI("ACTION_GATT_CONNECTING");

        if (mBluetoothGatt != null) {
            Log.w(TAG, "" + mPosition + " Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mAddress);
        if (device == null) {
            Log.w(TAG, "" + mPosition + " Device not found.  Unable to connect.");
            return false;
        }
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.d(TAG, "" + mPosition + " Trying to create a new connection.");
        return true;
    }

    /**
     * Sets the state first, so the sensor reads as disconnected even when no GATT object exists.
     * With a GATT object it disconnects, closes and clears it, then broadcasts
     * ACTION_GATT_DISCONNECTED itself.
     */
    public void disconnect() {
        if(force_disconnect)
            mCurConnState =  CONN_STATE.FORCE_DISCONNECTED;
        else
            mCurConnState =  CONN_STATE.DISCONNECTED;

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "" + mPosition + " BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        updateUI("ACTION_GATT_DISCONNECTED");
    }

    /**
     * Records whether the stop is forced, ends scanning and cancels the reconnect, timeout and
     * watchdog runnables before closing the link, so no pending timer can reopen it afterwards.
     */
    public void disconnect(boolean flag) {
        force_disconnect = flag;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mAutoHandler.removeCallbacks(reconnect);
        mAutoHandler.removeCallbacks(connectFailed);
        mReconnHandler.removeCallbacks(connectStableCheck);
        mServiceDiscoveredHandler.removeCallbacks(serviceDiscoveredFailed);
        disconnect();
    }

    /**
     * Does the same cancelling as disconnect(boolean) but leaves the state and force_disconnect
     * alone and sends no broadcast. The scan callback uses it so that the next connect() starts
     * from a fresh GATT.
     */
    private void cancel_connect() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mAutoHandler.removeCallbacks(reconnect);
        mAutoHandler.removeCallbacks(connectFailed);
        mReconnHandler.removeCallbacks(connectStableCheck);
        mServiceDiscoveredHandler.removeCallbacks(serviceDiscoveredFailed);

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "" + mPosition + " BluetoothAdapter not initialized");
        }
        else {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Returns at once when there is no GATT, leaving the address and timers as they are. Otherwise
     * it clears mAddress, so connect() refuses until a new address is set, resets the state to
     * INITIALIZED and stops scanning and the retry timers.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        Log.w(TAG, "" + mPosition + " mBluetoothGatt closed");
        mAddress = null;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mCurConnState = CONN_STATE.INITIALIZED;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mAutoHandler.removeCallbacks(reconnect);
        mAutoHandler.removeCallbacks(connectFailed);
        mServiceDiscoveredHandler.removeCallbacks(serviceDiscoveredFailed);
    }

    /**
     * Packets need both steps: setCharacteristicNotification enables local delivery, and writing
     * ENABLE_NOTIFICATION_VALUE to the CCCD asks the sensor to send. If the service or TX
     * characteristic is missing it returns quietly, leaving the sensor CONNECTED but silent.
     */
    public void enableTXNotification() {
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);

        if (RxService == null) {
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(TxChar,true);

        BluetoothGattDescriptor descriptor= TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Must be called while mBluetoothGatt exists. A missing service or characteristic makes it a
     * silent no-op, and a false result from writeCharacteristic is only logged, so callers are not
     * told the write failed.
     */
    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            return;
        }
        RxChar.setValue(value);
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

        Log.d(TAG, "" + mPosition + " write TXchar - status=" + status);
    }

    /**
     * Starts MainActivity through a one-shot PendingIntent instead of broadcasting, carrying the
     * action and this sensor's position as extras.
     */
    public void actionUI(String action) {  //PendingIntent
        if(debug) Log.d(TAG, "" + mPosition + " actionUI() called.");
        Bundle bundle = new Bundle();
        bundle.putString("ActionType", action);
        bundle.putInt("Position", mPosition);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtras(bundle);
        PendingIntent pi = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "" + mPosition + " Activity Pending Intent Canceled");
        }
    }

    /**
     * The action string is both the intent action that local receivers filter on and the
     * ActionType extra; Position tells receivers which sensor sent it.
     */
    public void updateUI(String action) {  //local broadcast로 전달
        Intent intent = new Intent(action);
        intent.putExtra("ActionType", action);
        intent.putExtra("Position", mPosition);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Resets runtime state without touching the name, address or GATT object: the battery becomes
     * LEVEL_EMPTY through setBatteryLevel(0), and mDisconnectedTime is set to now.
     */
    public void initialize() {
        if (debug) Log.d(TAG, "" + mPosition + " initialize() called.");
        setCurConnState(CONN_STATE.INITIALIZED);
        setCurDetectState(DETECTION_STATE.NOT_DETECTED);
        setCurActiveState(ACTIVE_SATE.INITIALIZED);
        mDisconnectedTime = System.currentTimeMillis();
        setBatteryLevel(0);
    }

    /**
     * Wires up an instance built with the empty constructor. Handlers are created only when still
     * null, so calling it again keeps runnables that are already scheduled.
     */
    public void initialize(Context context, ConnectionEvent conn_event, SensorDatabase db) {
        initialize();
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter != null) {
            if(mAutoHandler == null) mAutoHandler = new Handler();
            if(mQueryHandler == null) mQueryHandler = new Handler();
            if(mReconnHandler == null) mReconnHandler = new Handler();
            if(mServiceDiscoveredHandler == null) mServiceDiscoveredHandler = new Handler();
        }
        mDB = db;
        ce = conn_event;
    }

    /**
     * Appends one row per event with the name, address, state code, and the local date (yyyyMMdd)
     * and time (HH:mm:ss) as separate strings, so the strings sort by date and then by time. mDB
     * must already be set.
     */
    public void insertDB(int state) {
        SQLiteDatabase db = mDB.getWritableDatabase();
        if (db != null) {
            long current_time = System.currentTimeMillis();
            Date currentDate = new Date(current_time);
            //일시 출력을 위한 SimpleDateFormat
            SimpleDateFormat dateformatDate = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeformatDate = new SimpleDateFormat("HH:mm:ss");

            ContentValues values = new ContentValues();
            values.put("name", mName);
            values.put("address", mAddress);
            values.put("state", state);
            values.put("date", dateformatDate.format(currentDate));
            values.put("time", timeformatDate.format(currentDate));

            db.insert("sensor_log", null, values);
        }
    }

    @Override
    public String toString() {
        return "Sensor{" +
                "mName='" + mName + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mRegDate='" + mRegDate + '\'' +
                '}';
    }
}
