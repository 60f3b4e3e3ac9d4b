/*
 * Main screen of the sensor app. It lists the sensors held by a bound SensorService, lets the user
 * change the alarm mode, and opens child screens for adding, inspecting, configuring and powering
 * off sensors, applying their results through the service. It redraws rows when the service sends
 * local broadcasts, and it handles swipes and clicks on sensor controls to connect, disconnect,
 * re-initialize or silence an alarm. An intent extra "ActionType" can launch it to start the alarm
 * over the lock screen or to ask for an app restart. onCreate starts and binds the service before
 * reading that intent. onResume or onNewIntent then acts on the recorded action. Restarting or
 * quitting sets bServiceShutdown so that onDestroy also stops the service.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, ControlCallback {
	public static final String TAG = "CARBELL";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * how to apply each child screen's result.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_INFO_DEVICE = 3;
	private static final int REQUEST_SETTING_DEVICE = 4;
	private static final int REQUEST_POWER_OFF_DEVICE = 5;
	private static final int UART_PROFILE_READY = 10;
	
	/**
	 * Stays null until onServiceConnected runs; onActivityResult, the swipe handlers and
	 * onControlClick all dereference it.
	 */
	private SensorService mService = null;
	private ListView mListView = null;
	private SensorAdapter mAdapter = null;
	/**
	 * Non-null means an intent action is waiting to be handled. It is cleared in onPause and after
	 * onNewIntent, so returning to the screen later does not replay it.
	 */
	private String mActionType = null;
	/**
	 * Only restartApp and finishApp set this. Otherwise onDestroy just unbinds, and the started
	 * service keeps running after the activity is gone.
	 */
	private boolean bServiceShutdown = false;
	/**
	 * Read from the "Position" extra, and only when "ActionType" is also present.
	 */
	private int mPosition = 0;
	private boolean bStop = false;
	private boolean bAlert = false;
	private MediaPlayer mMp;
	/**
	 * Created once on the first onResume and reused. It is disabled on every resume and re-enabled
	 * on every pause.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private RingtoneManager mRingtoneMgr;
	protected SensorApplication app;
	PowerManager.WakeLock mScreenLock = null;
	
	private Vibrator mVibe;
	private Handler hVibe;

	private Handler hRingTone;

	private ImageButton	mSoundCtrl,
						mOutSide,
						mSetting,
						mAddSensor;

	/**
	 * Swaps between the pressed and normal images. Returning false leaves the event unconsumed, so
	 * the click listener still opens the power-off screen.
	 */
	private View.OnTouchListener mOutSideCtrlTouch = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mOutSide.setImageResource(R.drawable.main_sleep_icon_dn);
				break;

			case MotionEvent.ACTION_UP:
				mOutSide.setImageResource(R.drawable.main_sleep_icon);
				break;
			}
			return false;
		}		
	};
	
	private View.OnTouchListener mSettingCtrlTouch = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			switch(ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mSetting.setImageResource(R.drawable.main_setup_icon_dn);
				break;

			case MotionEvent.ACTION_UP:
				mSetting.setImageResource(R.drawable.main_setup_icon);
				break;
			}
			return false;
		}
	};	
	
	/**
	 * Shows the pressed image for the current alarm mode on press and advances the mode on
	 * release. The mode is read fresh from preferences on every event, so it always matches what
	 * onResume displays. Returning false lets onClick run as well, though onClick does nothing for
	 * this button.
	 */
	private View.OnTouchListener mSoundCtrlTouch = new	View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			// When no setting has been stored yet, this default makes the mode 0.
			String settingJson = pref.getString("KEY_ALARM_SETTING",
				
				"{\"howto\":0,\"howlong\":0,\"howoften\":0}");
			JSONObject settingObj = null;
			int nHowto = 0;
			
			try {
				settingObj = new JSONObject(settingJson);
				nHowto = settingObj.getInt("howto");
			} catch (JSONException e) {
				nHowto = 0;
				e.printStackTrace();
			}
			
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
					// Only modes 0 to 3 have a pressed image; any other value leaves the current
					// image as it is.
					switch(nHowto) {
					case 0:
						mSoundCtrl.setImageResource(R.drawable.sound01_dn);
						break;
							
					case 1:
						mSoundCtrl.setImageResource(R.drawable.sound02_dn);
						break;
							
					case 2:
						mSoundCtrl.setImageResource(R.drawable.sound03_dn);
						break;
							
					case 3:
						mSoundCtrl.setImageResource(R.drawable.sound04_dn);
						break;											
					}
					break;
						
			case MotionEvent.ACTION_UP:
				// Cycle to the next alarm mode and store it
				switch(nHowto) {
				// Release advances the mode by one and wraps around. For example, mode 2 stores 3
				// and shows sound04, and mode 3 stores 0 and shows sound01. A stored value outside
				// 0 to 3 matches no case, so nothing is saved.
				case 0:
					try {
						settingObj.put("howto", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The whole JSON object is rewritten, so "howlong" and "howoften" keep the
					// values that were read.
					pref.edit().putString("KEY_ALARM_SETTING", settingObj.toString()).apply();

					mSoundCtrl.setImageResource(R.drawable.sound02);
					break;
						
				case 1:
					try {
						settingObj.put("howto", 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
						
					pref.edit().putString("KEY_ALARM_SETTING", settingObj.toString()).apply();

					mSoundCtrl.setImageResource(R.drawable.sound03);
					break;
					
				case 2:
					try {
						settingObj.put("howto", 3);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pref.edit().putString("KEY_ALARM_SETTING", settingObj.toString()).apply();

					mSoundCtrl.setImageResource(R.drawable.sound04);
					break;

				case 3:
					try {
						settingObj.put("howto", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pref.edit().putString("KEY_ALARM_SETTING", settingObj.toString()).apply();

					mSoundCtrl.setImageResource(R.drawable.sound01);
					break;												
				}
				break;
			}
			return false;
		}
	};	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView; setFeatureInt then
        // fills it with the title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.activity_main2);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar3);
        app = (SensorApplication) getApplication();        

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new SensorAdapter(this, this);
        mListView.setSelection(0);    
        mListView.setAdapter(mAdapter);
        mListView.setSelector(android.R.color.transparent);
                
        // A long press on a row reaches onCreateContextMenu, which opens the info screen for that
        // sensor instead of showing menu items.
        registerForContextMenu(mListView);        

		mSoundCtrl = (ImageButton) findViewById(R.id.sound);
		mSoundCtrl.setOnClickListener(this);

		mOutSide = (ImageButton) findViewById(R.id.outside); 
		mOutSide.setOnClickListener(this);

		mSetting = (ImageButton) findViewById(R.id.setting);
		mSetting.setOnClickListener(this);

		mAddSensor = (ImageButton) findViewById(R.id.add_sensor);
		mAddSensor.setOnClickListener(this);
        
		// mAddSensor gets no touch listener, so it has no pressed image swap.
		mSoundCtrl.setOnTouchListener(mSoundCtrlTouch);
        mOutSide.setOnTouchListener(mOutSideCtrlTouch);
        mSetting.setOnTouchListener(mSettingCtrlTouch);
        
        mRingtoneMgr = new RingtoneManager(getApplicationContext());
        // Plays the default ringtone. It is released in onDestroy.
        mMp = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        mVibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        if(hVibe == null)
        	hVibe = new Handler();
        if(hRingTone == null)
        	hRingTone = new Handler();
        // CheckIntent only records the action here. It is carried out in onResume, after the
        // window is set up.
        service_init();
        CheckIntent(getIntent());
    }
    
    @Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "On onStart.. ");
	}

	@Override
    protected void onStop() {
		super.onStop();
		Log.d(TAG, "On onStop.. ");
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
		
		Log.d(TAG, "On onRestart.. ");
    }
       
    @Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "On onPause.. ");
		app.activityPaused();
		// The lock screen is off only while this screen is in front.
		mKeyguardLock.reenableKeyguard();
		
		// Prevents an action from a launch intent from running again on the next resume.
		mActionType = null;		
	}
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
		super.onResume();
		app.activityResumed();

		Log.d(TAG, "On Resume.. ");
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (mKeyguardLock == null)
			mKeyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
		mKeyguardLock.disableKeyguard();	
		// Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
		// on briefly after the release that follows right away. The lock is therefore never held
		// past this method.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "TAG");
		wakeLock.acquire();
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}

		// Reads the same "howto" setting as mSoundCtrlTouch so the button shows the stored mode.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		String settingJson = pref.getString("KEY_ALARM_SETTING",
				"{\"howto\":0,\"howlong\":0,\"howoften\":0}");
		JSONObject settingObj = null;
		int nHowto = 0;
		
		try {
			settingObj = new JSONObject(settingJson);
			nHowto = settingObj.getInt("howto");
		} catch (JSONException e) {
			nHowto = 0;
			e.printStackTrace();
		}

		// Any value outside 0 to 3 falls to the default and shows the last mode's image.
		switch(nHowto) {
		case 0:
			mSoundCtrl.setImageResource(R.drawable.sound01);
			break;
				
		case 1:
			mSoundCtrl.setImageResource(R.drawable.sound02);
			break;
				
		case 2:
			mSoundCtrl.setImageResource(R.drawable.sound03);
			break;
				
		case 3:
			mSoundCtrl.setImageResource(R.drawable.sound04);
			break;	
			
		default:
			mSoundCtrl.setImageResource(R.drawable.sound04);
			break;	
		}
		
		// Redraws the rows so connection or detection changes that arrived while the screen was
		// hidden are shown.
		mListView.invalidateViews();
		
		// Set in onCreate by CheckIntent; handled here once the window is visible. onNewIntent
		// handles its own intent and clears it.
		if (mActionType != null)
			onCreateByIntent();
    }

    @Override
    protected void onDestroy() {
    	// Unbinding alone leaves the service running because it was also started with
    	// startService. It is stopped only after restartApp or finishApp has set bServiceShutdown.
    	unbindService(mServiceConnection);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Read only for the log line below.
    	boolean bStartedService = prefs.getBoolean("KEY_SERVICE_ON", false);
    	
    	if (bServiceShutdown)    	
    		stopService(new Intent(this, SensorService.class));
    	
		// Matches the registration in service_init; the receiver must not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(SensorStatusChangeReceiver);
		if (mMp != null)
			mMp.release();

		Log.d(TAG, "Main Activity Stopped with service " + bStartedService);
    	super.onDestroy();
    }    
    
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
               
        Log.e(TAG, "onNewIntent..........");
		CheckIntent(intent);
        if (mActionType != null)
        	onCreateByIntent();
        // Already handled, so the onResume that follows does not repeat it.
        mActionType = null;
    }
	
	/**
	 * Without extras, mActionType keeps its previous value. With extras but no "ActionType", it
	 * becomes null and mPosition is left unchanged.
	 */
	private void CheckIntent(Intent intent) {
		
		if (intent == null) 
			return;
			
		Bundle b = intent.getExtras();		
		if ( b != null ) {			
			mActionType = b.getString("ActionType");
			if(mActionType != null) 
				mPosition = b.getInt("Position");
			Log.e(TAG, "Created by intent .........." + mActionType);
		} else {
			Log.e(TAG, "Created by user..........");			
		}		
	}
	
	/**
	 * GATT connect and disconnect actions do nothing here. A data action starts the alarm and adds
	 * window flags so the screen shows over the lock screen, turns on and stays on; onControlClick
	 * clears them when the user acknowledges the alarm. A status action shows the restart dialog.
	 * Unknown actions are ignored.
	 */
	private void onCreateByIntent() {
		if (mActionType.equals("ACTION_GATT_CONNECTED")) {
		} else if(mActionType.equals("ACTION_GATT_DISCONNECTED")) {
		} else if(mActionType.equals("ACTION_DATA_AVAILABLE")) {
			app.startAlarm();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		} else if(mActionType.equals("ACTION_GATT_STATUS")) {
			// Posting with a 100 ms delay lets the current lifecycle call finish before the dialog
			// is built.
			new Handler().postDelayed(needRestart, 100);			
			return;
		}
	}
	
	/**
	 * Starting the service before binding means it is not destroyed when this activity unbinds;
	 * the binding gives direct access to it through LocalBinder.
	 */
	private void service_init() {
		Intent bindIntent = new Intent(this, SensorService.class);
		startService(bindIntent);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Local broadcasts stay inside the process. Every action named in
		// makeGattUpdateIntentFilter reaches SensorStatusChangeReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(SensorStatusChangeReceiver, makeGattUpdateIntentFilter());		
	}    
    
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The LocalBinder cast works because the service runs in this process.
			mService = ((SensorService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			// finish() only schedules closing, so the sensor list is still loaded below.
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			boolean startService = prefs.getBoolean("KEY_SERVICE_ON", false);
			// Copies each sensor the service already holds into the adapter. A null list leaves
			// the list view empty.
			ArrayList<Sensor> sensors = mService.getSensorList();
			
			if (sensors != null) {
				Log.d(TAG, "Sensor List Length is " + sensors.size());
				for(Sensor sensor : sensors) {
					mAdapter.addSensor(sensor);
				}
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			Log.d(TAG, "Service disconnected");
		}
	};	
	
	@Override
	public void onClick(View view) {
		Intent intent;
		switch(view.getId()) {
		case R.id.sound:
			// The alarm mode is changed by mSoundCtrlTouch on release, so the click needs no
			// action.
			break;
			
		case R.id.outside:
			// If that screen returns RESULT_OK, onActivityResult powers off all sensors.
			intent = new Intent(this, SensorPowerOffActivity.class);
			startActivityForResult(intent, REQUEST_POWER_OFF_DEVICE);
			break;
			
		case R.id.setting:
			intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, REQUEST_SETTING_DEVICE);
			break;
			
		case R.id.add_sensor:
			intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, REQUEST_SELECT_DEVICE);
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		switch(view.getId()) {
		default:
			break;
			
		case R.id.listView:
			// The position is passed on so the info screen can return it; REQUEST_INFO_DEVICE uses
			// it to remove or redraw the row.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Sensor sensor = mAdapter.getSensor(info.position);
						
			Log.v("MAIN", "Position is : " + info.position);
			Intent intent = new Intent(this, Info2Activity.class);
			intent.putExtra("address", sensor.getAddress());
			intent.putExtra("position", info.position);
			startActivityForResult(intent, REQUEST_INFO_DEVICE);
			break;
		}		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			if(resultCode == Activity.RESULT_OK && data != null) {
                // The child screen returns the address as a string under EXTRA_DEVICE;
                // getRemoteDevice turns it back into a device object. A null return from addSensor
                // is reported as a sensor that is already registered.
                String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                
                Sensor sensor = mService.addSensor(device);
                if (sensor == null) {
                	Toast.makeText(this, "이미 등록된 센서 입니다", Toast.LENGTH_SHORT).show();
                } else {
                    mAdapter.addSensor(sensor);
                    Toast.makeText(this, "센서가 등록되었습니다.", Toast.LENGTH_SHORT).show();
                }
			}
			break;
			
		case REQUEST_ENABLE_BT:
			// If Bluetooth was not turned on, the screen is closed.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "블루투스가 켜졌습니다.", Toast.LENGTH_SHORT).show();            
			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "블루투스를 켜는데 문제가 있습니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
			
		case REQUEST_INFO_DEVICE:
			if(data != null)
			{
                String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                int position = data.getIntExtra("position", -1);
                Sensor sensor = mService.findSensor(deviceAddress);
                
				// The remove and rename codes come from Info2Activity, not from the Activity.RESULT_*
				// set. position falls back to -1 when the extra is absent.
				switch(resultCode) {
				case IntentConstants.RESULT_DEVICE_DELETED:
					// Remove Sensor.
					if (sensor != null) {
						// A sensor that is currently alarming has its alarm stopped first, so the
						// sound does not continue after the row is gone.
						if (sensor.getCurDetectState() == Sensor.DETECTION_STATE.DETECTED) {
							app.stopAlarm();
						}
						
						mService.removeSensor(sensor);
						// The service removes the sensor by object and the adapter removes it by
						// position, so the returned position must match that sensor's row.
						mAdapter.removeSensor(position);
						Log.d(TAG, "POSTION: " + position + " Sensor Removed");
					} 
					break;
					
				case IntentConstants.RESULT_DEVICE_RENAMED:
					// Rename Sensor.
					if (sensor != null) {
						// getChildAt counts only the rows on screen, so the first visible position
						// is subtracted. For example, position 7 with row 5 at the top gives child
						// 2. A row that is off screen gives null.
						View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
						mAdapter.renameSensor(view, sensor.getName());
					}
					break;
				}
			}
			// Runs for every info result, including a null one, so the list is always redrawn
			// after returning.
			mListView.invalidateViews();				
			break;
			
		case REQUEST_SETTING_DEVICE:
			// RESULT_APP_RESTART from SettingsActivity restarts the app after 2000 ms.
			// RESULT_APP_FINISH closes it and stops the service.
			if (resultCode == IntentConstants.RESULT_APP_RESTART) {
				restartApp(2000);
			} else if (resultCode == IntentConstants.RESULT_APP_FINISH) {
				finishApp();
			}
			break;
			
		case REQUEST_POWER_OFF_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// Any result other than RESULT_OK leaves the sensors on.
				mService.allPowerOff();
			}
			break;
			
		default:
			Log.e(TAG, "wrong request code");
			break;			
		}		
	}
	
    /**
     * Every action added here also appears in the receiver's check, and each one only triggers a
     * list redraw.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
		
        intentFilter.addAction("ACTION_SENSOR_INITIALIZE");
        intentFilter.addAction("ACTION_SENSOR_DETECTING");
        intentFilter.addAction("ACTION_GATT_DISCONNECTE");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_FAILED");
        intentFilter.addAction("ACTION_GATT_CONNECTING");
        intentFilter.addAction("ACTION_SENSOR_BATTERY");
        
        return intentFilter;
    }	

    private final BroadcastReceiver SensorStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("ACTION_SENSOR_INITIALIZE")
            		|| action.equals("ACTION_SENSOR_DETECTING")
            		|| action.equals("ACTION_SENSOR_BATTERY")
                    || action.equals("ACTION_GATT_DISCONNECTE")
                    || action.equals("ACTION_GATT_DISCONNECTED")
                    || action.equals("ACTION_GATT_CONNECTED")
                    || action.equals("ACTION_GATT_CONNECTING")
                    || action.equals("ACTION_GATT_FAILED")
                    ) {

                // Posts the redraw to the UI thread so the view is touched only from that thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                    	mListView.invalidateViews();                    	
                        Log.w(TAG, "Boradcast receiver " + action);
                    }
                });
            }
        }
    };
    
	@Override
	public void onControlClick(SensorControl ctrl) {
		Sensor sensor = ctrl.getSensor();
    	Log.d(TAG, "onControlClick Callback: Sensor state:" + sensor.getCurDetectState());
    	if (sensor.getCurDetectState() == Sensor.DETECTION_STATE.DETECTED) {
    		app.stopAlarm();
    		ctrl.stopAnimation();
    		sensor.setCurDetectState(Sensor.DETECTION_STATE.NEED_INITIALIZED);
    		mListView.invalidateViews();
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		
    	} else if (sensor.getCurDetectState() == Sensor.DETECTION_STATE.NEED_INITIALIZED) {
    		mService.sensorInit(sensor);
    	}
	}

	@Override
	public void onControlTouch(SensorControl ctrl) {
    	Log.d(TAG, "onControlTouch Callback");
	}

	@Override
	public void onControlReady(SensorControl ctrl) {
		Log.d(TAG, "onControlReady Callback");
	}

	@Override
	public void onControlNeedUpdate(SensorControl ctrl) {
		mListView.invalidateViews();
	}

	/**
	 * A left swipe disconnects a sensor that is connecting or connected. If the sensor is
	 * connected and alarming, the swipe only silences the alarm and resets detection, without
	 * disconnecting. A right swipe connects from every state except connecting or connected. Other
	 * states show a toast, and a left swipe on a force-disconnected sensor does nothing.
	 */
	@Override
	public void onControlAction(SensorControl ctrl,
			SensorControl.CONTROL_ACTION action) {
		Sensor sensor = ctrl.getSensor();
		
		switch(action) {
		case SWIPE_LEFT:
		{
			switch(sensor.getCurConnState())
			{
			case CONNECTING:
				Toast.makeText(this, "연결을 끊는 중.", Toast.LENGTH_SHORT).show();
				mService.disConnectSensor(sensor);
				mListView.invalidateViews();
				break;
			case CONNECTED:
				if (sensor.getCurDetectState() == Sensor.DETECTION_STATE.DETECTED) {
						app.stopAlarm();
						sensor.setCurDetectState(Sensor.DETECTION_STATE.NEED_INITIALIZED);
						mListView.invalidateViews();						
				} else {
					Toast.makeText(this, "연결을 끊는 중..", Toast.LENGTH_SHORT).show();
					mService.disConnectSensor(sensor);
				}
				break;
			case INITIALIZED:
			case DISCONNECING:
			case DISCONNECTED:
			case FAILED:
			case POWER_OFF:
				Toast.makeText(this, "잘못된 행동 입니다:.", Toast.LENGTH_SHORT).show();
				break;
			case FORCE_DISCONNECTED:
				break;
			}
			break;
		}
		
		case SWIPE_RIGHT:
		{
			switch(sensor.getCurConnState())
			{
			case CONNECTING:
				Toast.makeText(this, "이미 연결 하는 중입니다", Toast.LENGTH_SHORT).show();
				break;
			case CONNECTED:
				Toast.makeText(this, "잘못된 행동입니다.", Toast.LENGTH_SHORT).show();
				break;
			case INITIALIZED:
			case DISCONNECING:
			case DISCONNECTED:
			case FORCE_DISCONNECTED:
			case FAILED:
			case POWER_OFF:
				Toast.makeText(this, "연결 하는 중.", Toast.LENGTH_SHORT).show();
				mService.connectSensor(sensor);
				break;
			}
			break;
		}			
		}		
	}

	/**
	 * Builds a dialog that cannot be cancelled, so the user must choose between restarting and
	 * quitting.
	 */
	Runnable needRestart = new Runnable() {
		public void run() {
			AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);

			dlg.setCancelable(false)
			.setPositiveButton("앱 재시작", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					restartApp(2000);
				}
			})
			.setNegativeButton("앱 종료", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finishApp();					
				}
			});
			AlertDialog alert_dialog = dlg.create();
			alert_dialog.setTitle("블루투스 상태변화");
			alert_dialog.setMessage("앱을 다시 실행하셔야 합니다.");
			alert_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		    alert_dialog.show();
		}
	};	
		
	/**
	 * Schedules IntroActivity to start at the current time plus the delay; for example, 2000 fires
	 * two seconds later. The app then closes with bServiceShutdown set, so onDestroy stops the
	 * service before the relaunch.
	 */
	private void restartApp(int delay) {
		// schedule IntroActivity to launch again after the delay
		PendingIntent pendingIntent = PendingIntent.getActivity(
				MainActivity.this, 0, new Intent(MainActivity.this, IntroActivity.class),
				0);

		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);

		bServiceShutdown = true;
		finish();		
	}
	
	/**
	 * Same shutdown as restartApp, with no relaunch scheduled.
	 */
	private void finishApp() {
		bServiceShutdown = true;
		finish();		
	}
}
