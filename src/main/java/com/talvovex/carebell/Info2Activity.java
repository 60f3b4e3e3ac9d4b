/*
 * Shows one sensor's details in a centered dialog: name, status label, today's detection count,
 * last detection time and, when connected, a battery image. The sensor is looked up through the
 * application's SensorService using the "address" extra, and getDetectedLog counts today's
 * detections in SENSOR_LOG. Four buttons open init, rename, statistics and delete dialogs for a
 * result. onActivityResult applies an accepted choice through the service, and for rename and
 * delete it hands address and position back to the caller.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovex.carebell.Sensor.ACTIVE_SATE;
import com.talvovex.carebell.Sensor.CONN_STATE;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Info2Activity extends Activity {

	/**
	 * State value that SENSOR_LOG rows carry for a detection; getDetectedLog counts only rows with
	 * this state.
	 */
	public static final int DB_STATE_DETECTED = 2;
	public static final String TAG = "SENSOR INFO";

	protected SensorApplication app;
	/**
	 * Taken from the application in onCreate, then used for the sensor lookup and for the init and
	 * rename calls.
	 */
	private SensorService mService = null;

	// 센서이름, 전원상태, 감지횟수, 마지막 감지시각
	private TextView mName;

	private TextView mState;
	private TextView mDetectCount;
	private TextView mDetectTime;

	private ImageView mBattery;

	private Button mSensorInit;
	private Button mRename;
	private Button mStatistics;
	private Button mRemove;

	// detect count today
	private int mTodayDetectCount;
	/**
	 * Set by getDetectedLog to the time of the last matching row, or to a not-detected message
	 * when there is none.
	 */
	private String mLastDetectTime;

	private String mAddress;
	/**
	 * Caller's list position, -1 when none was passed; it is only echoed back in rename and delete
	 * results.
	 */
	private int mPosition;

	private Sensor mSensor;

	/**
	 * Request codes tell onActivityResult which child dialog returned.
	 */
	private static final int REQUEST_SENSOR_INIT = 1;
	private static final int REQUEST_SENSOR_RENAME = 2;
	private static final int REQUEST_SENSOR_STATISTICS = 3;
	private static final int REQUEST_SENSOR_DELETE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sensor_info_new);

		Rect displayRectangle = new Rect();
		Window window = this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = (int) (displayRectangle.width() * 0.9f);
		params.gravity = Gravity.CENTER;

		Intent intent = getIntent();
		mAddress = intent.getStringExtra("address");
		mPosition = intent.getIntExtra("position", -1);

		app = (SensorApplication) this.getApplication();
		mService = app.getService();

		// TEXTVIEW CONNECTION
		mName = (TextView) findViewById(R.id.sensor_name);
		mState = (TextView) findViewById(R.id.sensor_state);
		mDetectCount = (TextView) findViewById(R.id.detected_count);
		mDetectTime = (TextView) findViewById(R.id.detected_time);

		// IMAGEVIEW CONNECTION
		mBattery = (ImageView) findViewById(R.id.batteryLevel);
		// Stays hidden unless the sensor is found and connected below.
		mBattery.setVisibility(View.GONE);

		// Set UI
		mSensor = mService.findSensor(mAddress);

		if (mSensor != null) {

			// Must run before the count and time are shown, because it fills mTodayDetectCount and
			// mLastDetectTime.
			this.getDetectedLog();
			mName.setText(mSensor.getName());

			mState.setText(this.getSensorStatus());

			mDetectCount.setText(String.format("%d 회", mTodayDetectCount));
			mDetectTime.setText(mLastDetectTime);

			// Battery is shown only while connected. LEVEL_60 and LEVEL_80 share one image, and
			// any other level leaves the view visible with its current image.
			if (mSensor.getCurConnState() == CONN_STATE.CONNECTED) {
				mBattery.setVisibility(View.VISIBLE);
				switch (mSensor.getBatteryLevel()) {
				case LEVEL_EMPTY:
					mBattery.setImageResource(R.drawable.battery0_jy);
					break;
				case LEVEL_10:
					mBattery.setImageResource(R.drawable.battery1_jy);
					break;
				case LEVEL_20:
					mBattery.setImageResource(R.drawable.battery2_jy);
					break;
				case LEVEL_40:
					mBattery.setImageResource(R.drawable.battery3_jy);
					break;
				case LEVEL_60:
					mBattery.setImageResource(R.drawable.battery4_jy);
					break;
				case LEVEL_80:
					mBattery.setImageResource(R.drawable.battery4_jy);
					break;
				case LEVEL_FULL:
					mBattery.setImageResource(R.drawable.battery5_jy);
					break;
				default:
					break;

				}
			}
		}

		final ImageButton xButton = (ImageButton) findViewById(R.id.xclose);
		xButton.setOnClickListener(new OnClickListener() {
			public void onClick(View xImageButton) {
				finish();
			}
		});

		// Swaps the X image on press and release. Returning false lets the click listener still
		// fire.
		xButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View xImageButton, MotionEvent event) {
				ImageButton button = (ImageButton) xImageButton;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button.setImageResource(R.drawable.dialog_x_dn);
					break;
				case MotionEvent.ACTION_UP:
					button.setImageResource(R.drawable.dialog_x);
					break;
				default:
					break;
				}
				return false;
			}
		});

		// 초기화
		mSensorInit = (Button) findViewById(R.id.btn_init);

		mSensorInit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sensorInit();
			}
		});

		mSensorInit.setOnTouchListener(buttonTouch);

		// 탬프이름변경
		mRename = (Button) findViewById(R.id.btn_rename);
		mRename.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sensorRename();
			}

		});
		mRename.setOnTouchListener(buttonTouch);
		// Renaming needs a listed sensor.
		mRename.setEnabled(mSensor != null);

		// 통계
		mStatistics = (Button) findViewById(R.id.btn_statistics);
		mStatistics.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sensorStatistics();
			}

		});
		mStatistics.setOnTouchListener(buttonTouch);

		// 센서 삭제
		mRemove = (Button) findViewById(R.id.btn_delete);
		mRemove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sensorDelete();
			}

		});
		mRemove.setOnTouchListener(buttonTouch);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.activityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps the connection state to a label. CONNECTED is refined by the detect state and
	 * FORCE_DISCONNECTED by the power state, so FORCE_DISCONNECTED with POWER_OFF gives the
	 * power-off label. States not listed keep the initial label.
	 */
	private String getSensorStatus() {
		String state = "알수없음";

		switch (mSensor.getCurConnState()) {
		case INITIALIZED:
			state = "초기화";
			break;
		case CONNECTING:
			state = "연결중";
			break;
		case CONNECTED:
			state = "활성화";

			switch (mSensor.getCurDetectState()) {
			case DETECTED:
				state = "감지됨";
				break;
			}
			break;
		case DISCONNECTED:
		case DISCONNECING:
			state = "연결끊김";
			break;
		case FORCE_DISCONNECTED:
			state = "연결끊김";

			if (mSensor.getCurActiveSate() == ACTIVE_SATE.POWER_OFF) {
				state = "전원꺼짐";
			}
			break;
		case FAILED:
			state = "연결실패";
		}

		return state;
	}

	// 초기화 버튼 이벤트
	private void sensorInit() {
		Intent intent = new Intent(this, SensorInitActivity.class);
		// RESULT_OK from this dialog makes onActivityResult call sensorInit on the service.
		startActivityForResult(intent, REQUEST_SENSOR_INIT);
	}

	// 곁명변경 버튼 이벤트
	private void sensorRename() {
		Intent intent = new Intent(this, SensorRenameActivity.class);
		// Reads mSensor's name, which is safe to do only because the rename button is disabled
		// when no sensor was found.
		intent.putExtra("sensor_name", mSensor.getName());
		startActivityForResult(intent, REQUEST_SENSOR_RENAME);
	}

	// 센서감지 통계 버튼 이벤트
	private void sensorStatistics() {
		Intent intent = new Intent(this, StatisticsActivity.class);
		// Statistics gets only the address, and its result is ignored in onActivityResult.
		intent.putExtra("address", mAddress);
		startActivityForResult(intent, REQUEST_SENSOR_STATISTICS);
	}

	// 센서삭제 이벤트
	private void sensorDelete() {
		Intent intent = new Intent(this, SensorDeleteActivity.class);
		startActivityForResult(intent, REQUEST_SENSOR_DELETE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SENSOR_INIT:
			if (resultCode == RESULT_OK) {
				// No result is set for the caller after an init.
				mService.sensorInit(mSensor);
			}
			break;
		case REQUEST_SENSOR_RENAME:
			if (resultCode == RESULT_OK) {
				// The new name comes back under "sensor_name". The service renames the sensor
				// first, and then the label shows the new name.
				String name = data.getStringExtra("sensor_name");
				mService.renameSensor(mSensor, name);

				mName.setText(name);

				Bundle extras = new Bundle();
				// The address is stored as a string under BluetoothDevice.EXTRA_DEVICE, not as a
				// device object.
				extras.putString(BluetoothDevice.EXTRA_DEVICE, this.mAddress);
				extras.putInt("position", this.mPosition);

				Intent result = new Intent();
				result.putExtras(extras);

				// Rename hands back RESULT_DEVICE_RENAMED with address and position. The dialog
				// stays open, so the caller receives this only when it later closes.
				setResult(IntentConstants.RESULT_DEVICE_RENAMED, result);
			}

			break;
		case REQUEST_SENSOR_STATISTICS:
			break;
		case REQUEST_SENSOR_DELETE:
			if (resultCode == RESULT_OK) {
				Bundle extras = new Bundle();
				extras.putString(BluetoothDevice.EXTRA_DEVICE, this.mAddress);
				extras.putInt("position", this.mPosition);

				Intent result = new Intent();
				result.putExtras(extras);

				// Delete returns RESULT_DEVICE_DELETED with address and position, then closes at
				// once.
				setResult(IntentConstants.RESULT_DEVICE_DELETED, result);
				finish();
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shared by the four dialog buttons: swaps the background on press and release, and returns
	 * false so clicks still go through.
	 */
	private View.OnTouchListener buttonTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View xImageButton, MotionEvent event) {
			Button button = (Button) xImageButton;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				button.setBackgroundResource(R.drawable.dialog_btn_down);
				break;
			case MotionEvent.ACTION_UP:
				button.setBackgroundResource(R.drawable.dialog_btn);
				break;
			default:
				break;
			}

			return false;
		}
	};

	/**
	 * Counts today's rows for this sensor whose state is DB_STATE_DETECTED. It keeps the time
	 * column of the last row in the cursor's order as the last detection time.
	 */
	private void getDetectedLog() {

		// today detected count
		SQLiteDatabase db = app.getDB().getReadableDatabase();

		long now = System.currentTimeMillis();
		Date date = new Date(now);

		// The date column is matched as eight-digit yyyyMMdd text for the current day in the
		// device's default time zone.
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd");

		String strDate = sdfNow.format(date);

		Cursor todayCursor = db.rawQuery(
				"SELECT * FROM SENSOR_LOG WHERE address=? and date=? and state="
						+ DB_STATE_DETECTED,
				new String[] { String.valueOf(mSensor.getAddress()), strDate });
		// Each matching row counts as one detection; with zero rows the else branch sets the
		// not-detected message.
		mTodayDetectCount = todayCursor.getCount();

		if (mTodayDetectCount > 0) {
			todayCursor.moveToFirst();
			mLastDetectTime = todayCursor.getString(todayCursor
					.getColumnIndex("time"));

			while (todayCursor.moveToNext()) {
				mLastDetectTime = todayCursor.getString(todayCursor
						.getColumnIndex("time"));
			}
		} else {
			mTodayDetectCount = 0;
			mLastDetectTime = "검출되지 않음";
		}
		todayCursor.close();

		Log.d(TAG, "Sensor Database has " + mTodayDetectCount + "and time:"
				+ mLastDetectTime);
	}
}
