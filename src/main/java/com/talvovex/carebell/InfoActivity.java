/*
 * Shows a dialog-styled screen for one sensor, chosen by its address. It displays the sensor's
 * name, a connection or detection status label, today's detection count and last detection time
 * from the local log database, and a battery icon while the sensor is connected. The sensor object
 * comes from the service held by the application, and the log figures are read once in onCreate
 * before the views are filled. The buttons restart detection or rename the sensor through the
 * service, open statistics, or confirm removal. Rename and removal report back to the launching
 * activity through setResult, with the sensor address and list position.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoActivity extends Activity {
    public static final String TAG = "SENSOR INFO";
    /**
     * State code for detection rows in SENSOR_LOG; getDetectedLog joins it into the SQL as a
     * literal rather than binding it.
     */
    public static final int DB_STATE_DETECTED = 2;


    protected SensorApplication app;
    /**
     * Taken from the application in onCreate; every sensor action on this screen goes through it.
     */
    private SensorService mService = null;

    private TextView mName;
    private TextView mState;
    private TextView mDetectCount;
    private TextView mDetectTime;
    private TextView mBatteryLevel;

    private ImageView mBattery;

    private Button mSensorInit;
    private Button mRename;
    private Button mStatistics;
    private Button mRemove;

    /**
     * Null when the service has no sensor for the address; then the views keep their layout text
     * and only the buttons are wired.
     */
    private Sensor mSensor;

    private String mAddress;
    /**
     * List position from the caller, -1 when the extra is missing; it is echoed back unchanged in
     * both result intents.
     */
    private int mPosition;

    /**
     * Both filled by getDetectedLog, which must run before the views read them.
     */
    private int mTodayDetectCount;
    private String mLastDetectTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sensor_info);

        // Center the dialog in the screen
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        // Get the sensor address and list position from the intent
        Intent intent = getIntent();
        mAddress = intent.getStringExtra("address");
        mPosition = intent.getIntExtra("position", -1);

        // Get the application class
        app = (SensorApplication) getApplication();
        mService = app.getService();

        mName = findViewById(R.id.sensor_name);
        mState = findViewById(R.id.sensor_state);
        mDetectCount = findViewById(R.id.detected_count);
        mDetectTime = findViewById(R.id.detected_time);
        mBatteryLevel = findViewById(R.id.batteryLevelText);
        mBattery = findViewById(R.id.batteryLevel);

        // Hidden unless the sensor turns out to be connected below.
        mBattery.setVisibility(View.GONE);

        mSensor = mService.findSensor(mAddress);

        if (mSensor != null) {
            // Must come before the setText calls, which read mTodayDetectCount and
            // mLastDetectTime.
            getDetectedLog();

            mName.setText(mSensor.getName());
            mState.setText(getSensorStatus());
            // The count gets a Korean counter suffix, e.g. 3 detections become "3 회".
            mDetectCount.setText(String.format("%d 회", mTodayDetectCount));
            mDetectTime.setText(mLastDetectTime);

            if (mSensor.getCurConnState() == Sensor.CONN_STATE.CONNECTED) {
                mBattery.setVisibility(View.VISIBLE);
                // Maps the level to one of six icons; LEVEL_60 and LEVEL_80 share the 80% icon and
                // text, and any other level leaves the layout's image and text as they are.
                switch (mSensor.getBatteryLevel()) {
                    case LEVEL_EMPTY:
                        mBattery.setImageResource(R.drawable.battery0_jy);
                        mBatteryLevel.setText("10% 이하");
                        break;
                    case LEVEL_10:
                        mBattery.setImageResource(R.drawable.battery1_jy);
                        mBatteryLevel.setText(" 10%");
                        break;
                    case LEVEL_20:
                        mBattery.setImageResource(R.drawable.battery2_jy);
                        mBatteryLevel.setText(" 20%");
                        break;
                    case LEVEL_40:
                        mBattery.setImageResource(R.drawable.battery3_jy);
                        mBatteryLevel.setText(" 40%");
                        break;
                    case LEVEL_60:
                    case LEVEL_80:
                        mBattery.setImageResource(R.drawable.battery4_jy);
                        mBatteryLevel.setText(" 80%");
                        break;
                    case LEVEL_FULL:
                        mBattery.setImageResource(R.drawable.battery5_jy);
                        mBatteryLevel.setText("100%");
                        break;
                    default:
                }
            }
        }

        // Closing sets no result of its own; only an earlier rename has set one.
        ImageButton x_close = findViewById(R.id.xclose);
        x_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSensorInit = findViewById(R.id.btn_init);
        mSensorInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorInit();
            }
        });

        mRename = findViewById(R.id.btn_rename);
        mRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorRename();
            }
        });
        // Renaming needs a listed sensor.
        mRename.setEnabled(mSensor != null);

        mStatistics = findViewById(R.id.btn_statistics);
        mStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorStatistics();
            }
        });

        mRemove = findViewById(R.id.btn_delete);
        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorDelete();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so the application is told each time this screen
        // comes to or leaves the front.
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
     * Picks the label from the connection state first. CONNECTED is refined to the detected label
     * when the detect state is DETECTED, and FORCE_DISCONNECTED to the power-off label when the
     * active state is POWER_OFF. States not listed keep the unknown label. Needs a non-null
     * mSensor.
     */
    private String getSensorStatus() {
        String status = "알수없음";

        switch(mSensor.getCurConnState()) {
            case FAILED:
                status = "연결실패";
                break;
            case CONNECTING:
                status = "연결중";
                break;
            case CONNECTED:
                status = "활성화";
                switch (mSensor.getCurDetectState()) {
                    case DETECTED:
                        status = "감지됨";
                        break;
                    default:
                }
                break;
            case INITIALIZED:
                status = "초기화";
                break;
            case FORCE_DISCONNECTED:
                status = "연결끊김";
                switch (mSensor.getCurActiveSate()) {
                    case POWER_OFF:
                        status = "전원꺼짐";
                        break;
                    default:
                }
                break;
            case DISCONNECING:
            case DISCONNECTED:
                status = "연결끊김";
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * Asks for confirmation in a dialog that back or an outside touch cannot dismiss. Only OK asks
     * the service to restart detection, and the screen stays open either way.
     */
    private void sensorInit() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        mService.sensorInit(mSensor);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setTitle("재시작");
        alert.setMessage("소변 검출을 다시 시작하겠습니까?");
        alert.setIcon(android.R.drawable.ic_menu_help);

        alert.show();
    }

    /**
     * Edits the name in a dialog prefilled with the current name. OK renames through the service,
     * updates the title view and sets RESULT_DEVICE_RENAMED, but does not finish, so the caller
     * gets the result once the user closes this screen. Needs a non-null mSensor, which is why the
     * rename button is disabled otherwise.
     */
    private void sensorRename() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_rename, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("이름 변경");
        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_edit);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
        userInput.setText(mSensor.getName());

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The text is passed on as entered; an empty entry is not rejected here.
                        mService.renameSensor(mSensor, userInput.getText().toString());

                        mName.setText(userInput.getText().toString());

                        Bundle extras = new Bundle();
                        // The address goes under BluetoothDevice.EXTRA_DEVICE, the same key
                        // sensorDelete uses, so the caller reads both results the same way.
                        extras.putString(BluetoothDevice.EXTRA_DEVICE, mAddress);
                        extras.putInt("position", mPosition);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(extras);
                        setResult(IntentConstants.RESULT_DEVICE_RENAMED, returnIntent);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only the address is passed, and StatisticsActivity is started without waiting for a result.
     */
    private void sensorStatistics() {
        Intent i = new Intent(this, StatisticsActivity.class);
        i.putExtra("address", mAddress);
        startActivity(i);

        Log.d(TAG, "Open Sensor Statistics");
    }

    /**
     * Confirming does not remove the sensor here. The caller receives RESULT_DEVICE_DELETED with
     * address and position and does the removal.
     */
    private void sensorDelete() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Bundle extras = new Bundle();

                        extras.putString(BluetoothDevice.EXTRA_DEVICE, mAddress);
                        extras.putInt("position", mPosition);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(extras);
                        setResult(IntentConstants.RESULT_DEVICE_DELETED, returnIntent);
                        // Finishing right after setResult hands the delete result back at once.
                        finish();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setTitle("등록해제");
        alert.setMessage("정말로 삭제 하시겠습니까?");
        alert.setIcon(android.R.drawable.ic_menu_delete);

        alert.show();
    }

    /**
     * Counts today's detection rows for this sensor in SENSOR_LOG and keeps the time column of the
     * last row the cursor returns. Today is formatted as yyyyMMdd in the device's default time
     * zone, so only rows whose date column uses that same eight-digit form match. With no rows,
     * the count is 0 and the time becomes the not-detected label.
     */
    private void getDetectedLog() {
        SQLiteDatabase db = app.getDB().getReadableDatabase();

        //get detected count, time from db
        long now = System.currentTimeMillis();
        Date today = new Date(now);

        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd");
        String date = simpledateformat.format(today);

        // Address and date are bound as arguments, while the state code is joined in, giving "...
        // and state=2".
        Cursor c = db.rawQuery("SELECT * FROM SENSOR_LOG WHERE address=?"
                + " and date=?"
                + " and state=" + DB_STATE_DETECTED,
                new String[]{String.valueOf(mSensor.getAddress()), date});

        mTodayDetectCount = c.getCount();

        if (mTodayDetectCount > 0) {
            // The query has no ORDER BY, so "last" is whichever row SQLite returns last; with
            // three rows, the third row's time is kept.
            while(c.moveToNext()) {
                //get time of detected log
                mLastDetectTime = c.getString(c.getColumnIndex("time"));
            }
        } else {
            mTodayDetectCount = 0;
            mLastDetectTime = "검출되지 않음";
        }
        c.close();

        Log.d(TAG, "Sensor Database has " + mTodayDetectCount + "and time:" + mLastDetectTime );
    }
}
