/*
 * Shows a centered dialog with three radio groups for how an alarm signals, how long it lasts and
 * how often it repeats. onCreate checks buttons from the "alarm_setting" intent extra through
 * initRadioButton. The setting button turns the checked buttons back into numeric codes and
 * returns them as a new "alarm_setting" string with RESULT_OK. The close and cancel buttons only
 * finish.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends Activity {
	public static final String TAG = "Alarm";
	/**
	 * Groups for the how-to, how-long and how-often choices; looked up in onCreate, then read by
	 * the setting button and written by initRadioButton.
	 */
	private RadioGroup alarmHowTo;
	private RadioGroup alarmHowLong;
	private RadioGroup alarmHowOften;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alarm);

		Rect displayRectangle = new Rect();
		Window window = this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.gravity = Gravity.CENTER;
		// Dialog width is 90% of the visible frame width, e.g. a 1080 px wide frame gives 972.
		params.width = (int) (displayRectangle.width() * 0.9f);

		alarmHowTo = (RadioGroup) findViewById(R.id.howto);
		alarmHowLong = (RadioGroup) findViewById(R.id.howlong);
		alarmHowOften = (RadioGroup) findViewById(R.id.howoften);

		Intent intent = getIntent();
		// Runs after the three groups are looked up, since initRadioButton checks buttons in them.
		initRadioButton(intent);

		ImageButton xButton = (ImageButton) findViewById(R.id.xclose);
		xButton.setOnClickListener(new OnClickListener() {
			public void onClick(View xImageButton) {
				finish();
			}
		});

		// 설정
		Button alarmSettingButton = (Button) findViewById(R.id.btn_setting);

		alarmSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These codes must match the cases in initRadioButton. If nothing is checked, the
				// id matches no case and the code stays 0.
				int nHowTo = 0;
				switch (alarmHowTo.getCheckedRadioButtonId()) {
				case R.id.sound:
					nHowTo = 0;
					break;
				case R.id.sound_vibe:
					nHowTo = 1;
					break;
				case R.id.vibe:
					nHowTo = 2;
					break;
				case R.id.nosound:
					nHowTo = 3;
					break;
				}

				String alarmSettingHowToCmd = String.format("howto:%d", nHowTo);

				int nHowLong = 0;

				switch (alarmHowLong.getCheckedRadioButtonId()) {
				case R.id.thirty_sencond:
					nHowLong = 0;
					break;
				case R.id.one_minutes:
					nHowLong = 1;
					break;
				case R.id.three_minutes:
					nHowLong = 2;
					break;
				}

				String alarmSettingHowLongCmd = String.format("howlong:%d",
						nHowLong);

				int nHowOften = 0;

				switch (alarmHowOften.getCheckedRadioButtonId()) {
				case R.id.one_time:
					nHowOften = 0;
					break;
				case R.id.five_minutes:
					nHowOften = 1;
					break;
				case R.id.ten_minutes:
					nHowOften = 2;
					break;
				case R.id.twenty_minutes:
					nHowOften = 3;
					break;
				case R.id.thirty_minutes:
					nHowOften = 4;
					break;
				}

				String alarmSettingHowOftenCmd = String.format("howoften:%d",
						nHowOften);

				// Builds a string such as {howto:1,howlong:0,howoften:2} for sound_vibe,
				// thirty_sencond and ten_minutes.
				String alarmSettingString = "{" + alarmSettingHowToCmd + ","
						+ alarmSettingHowLongCmd + ","
						+ alarmSettingHowOftenCmd + "}";

				Bundle extras = new Bundle();
				extras.putString("alarm_setting", alarmSettingString);

				Intent result = new Intent();
				result.putExtras(extras);

				setResult(RESULT_OK, result);
				finish();
			}
		});

		// 취소
		Button cancelAlarmButton = (Button) findViewById(R.id.btn_cancel);

		cancelAlarmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no
				// setting string.
				finish();
			}
		});

	}

	/**
	 * Parses the "alarm_setting" extra and checks one button per group. Codes outside the known
	 * range fall back to sound, thirty_sencond and five_minutes.
	 */
	void initRadioButton(Intent intent) {
		int nHowTo = 0;
		int nHowLong = 0;
		// Starts at 1, so an unparsed repeat code selects five_minutes rather than one_time.
		int nHowOften = 1;

		String alarmSettingString = intent.getStringExtra("alarm_setting");

		// With no stored setting, the groups keep whatever the layout checks by default.
		if (alarmSettingString == null || alarmSettingString.isEmpty()) {
			return;
		}

		try {
			JSONObject alarmSetting = new JSONObject(alarmSettingString);

			// Keys are read in order. A missing key throws and skips the rest, so earlier keys
			// keep their parsed values and later ones keep the defaults above.
			nHowTo = alarmSetting.getInt("howto");
			nHowLong = alarmSetting.getInt("howlong");
			nHowOften = alarmSetting.getInt("howoften");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		switch (nHowTo) {
		case 0:
			alarmHowTo.check(R.id.sound);
			break;
		case 1:
			alarmHowTo.check(R.id.sound_vibe);
			break;
		case 2:
			alarmHowTo.check(R.id.vibe);
			break;
		case 3:
			alarmHowTo.check(R.id.nosound);
			break;
		default:
			alarmHowTo.check(R.id.sound);
			break;
		}

		switch (nHowLong) {
		case 0:
			alarmHowLong.check(R.id.thirty_sencond);
			break;
		case 1:
			alarmHowLong.check(R.id.one_minutes);
			break;
		case 2:
			alarmHowLong.check(R.id.three_minutes);
			break;
		default:
			alarmHowLong.check(R.id.thirty_sencond);
			break;
		}

		switch (nHowOften) {
		case 0:
			alarmHowOften.check(R.id.one_time);
			break;
		case 1:
			alarmHowOften.check(R.id.five_minutes);
			break;
		case 2:
			alarmHowOften.check(R.id.ten_minutes);
			break;
		case 3:
			alarmHowOften.check(R.id.twenty_minutes);
			break;
		case 4:
			alarmHowOften.check(R.id.thirty_minutes);
			break;
		default:
			alarmHowOften.check(R.id.five_minutes);
			break;
		}
	}

}
