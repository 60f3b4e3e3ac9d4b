/*
 * Splash screen that lets the user into the app only once Bluetooth is available and on and coarse
 * location is granted. onCreate checks the adapter, and onResume asks the system to turn Bluetooth
 * on when it is off. onActivityResult and onRequestPermissionsResult carry the flow on to the
 * location check. Once both permission flags are true, a resume posts a two-second delayed
 * Runnable. It opens the tutorial or the main screen, chosen by SensorApplication.mIsSkipTutorial,
 * and finishes this activity.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.Toast;

import com.talvovex.carebell.tch.MDEBUG;

public class IntroActivity extends Activity {

	private static final String TAG = "Intro";

	/**
	 * Request code for the system Bluetooth-enable dialog, matched in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Created lazily in onResume and reused, so onBackPressed cancels the callback on the same
	 * queue it was posted to.
	 */
	Handler h;
	private BluetoothAdapter mBtAdapter = null;

	/**
	 * When true, onCreate skips the adapter lookup and onResume skips the Bluetooth-enabled check.
	 */
	boolean bEmulator = false;

	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	public static final int SMS_PERMISSION_CODE = 700;
	/**
	 * Starts true, so by default only the location flag holds the intro back.
	 */
	boolean mIsOnSMSPermission = true;
	/**
	 * Set only when coarse location is found granted or reported granted.
	 */
	boolean mIsOnCoarseLocation = false;

	Runnable mrun = new Runnable() {
		@Override
		public void run() {
			// Clears any other queued posts of this same Runnable, so if onResume posted it more
			// than once, only one screen change happens.
			h.removeCallbacks(mrun);

			if (SensorApplication.mIsSkipTutorial) {
				Intent i = new Intent(IntroActivity.this, MainActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			} else {
				Intent i = new Intent(IntroActivity.this, TutorialActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);

		// Without an adapter the screen closes; with Bluetooth off nothing happens here, and
		// onResume requests enabling it.
		if(!bEmulator) {
			//블루투스
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBtAdapter == null) {
				// Device does not support Bluetooth
				Toast.makeText(this, "블루투스를 이용할 수 없습니다.", Toast.LENGTH_LONG).show();
				finish();
				return;
			} else if (mBtAdapter.isEnabled()) {
				// 위치 접근 권한 체크
				mCheckCoarseLocationPermissionGranted();
			}
		}
	}

	/**
	 * Requests ACCESS_COARSE_LOCATION when it is not granted, with the answer arriving in
	 * onRequestPermissionsResult; otherwise it sets the flag at once. Both rationale branches make
	 * the same request and differ only in their debug message.
	 */
	public void mCheckCoarseLocationPermissionGranted(){

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED){

			MDEBUG.debug("ACCESS_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED");
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				MDEBUG.debug("ACCESS_COARSE_LOCATION shouldShowRequestPermissionRationale true!");

				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
				MDEBUG.debug("ACCESS_COARSE_LOCATION shouldShowRequestPermissionRationale else!");
			}
		}

		else {
			mIsOnCoarseLocation = true;
			MDEBUG.debug("ACCESS_COARSE_LOCATION == PackageManager.PERMISSION_GRANTED");
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)

	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MDEBUG.debug("onRequestPermissionsResult requestCode : " + requestCode);

		switch (requestCode)

		{
			case PERMISSION_REQUEST_COARSE_LOCATION:

			{
				// A denial shows an explanation whose OK asks again, so the intro cannot advance
				// until location is granted. An interrupted request has no results and counts as a
				// denial.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("위치 서비스에 접근");
					builder.setMessage("위치 서비스에 접근할 수 있도록 허용하여야 센서를 찾을 수 있습니다.");
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							mCheckCoarseLocationPermissionGranted();
						}
					});
					builder.show();

				}
				else
				{
					mIsOnCoarseLocation = true;
				}
			}
			break;

			// On denial, shows the SMS notice, whose OK moves on to the location check; on grant,
			// checks location and sets the SMS flag.
			case SMS_PERMISSION_CODE:
				MDEBUG.debug("SMS_PERMISSION_CODE!!!!!!!!!!!");
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)

				{

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_sms_noti_title);
					builder.setMessage(R.string.str_sms_noti_content);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							mCheckCoarseLocationPermissionGranted();
						}
					});
					builder.show();
				}

				else

				{
					mCheckCoarseLocationPermissionGranted();
					mIsOnSMSPermission = true;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		 MDEBUG.debug("onResume!!");

		// Runs on every resume, including returns from the enable and permission dialogs, so the
		// delayed start is posted on any resume at which both flags are true.
		if(!bEmulator && !mBtAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}else{
			if(mIsOnCoarseLocation && mIsOnSMSPermission){
				if(h==null){
					h = new Handler();
				}
				h.postDelayed(mrun, 2000);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Drops the pending start, so leaving the intro does not open the next screen afterwards.
		if(h!=null){
			h.removeCallbacks(mrun);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// OK with the adapter still off asks again; declining closes the intro.
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				if (mBtAdapter.isEnabled()) {
					// 위치 접근 권한 체크
					mCheckCoarseLocationPermissionGranted();
				} else {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
				}
			} else {
				// Bluetooth not enabled.
				finish();
			}

			break;
		}
	}
}
