package com.talvovex.carebell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Phone phone;
	private SharedPreferences prefs;

	@Before
	public void openSettings() {
		phone = new Phone();
		// Reads the same default preference file the app writes, so a test can seed values before
		// a screen opens and check them after.
		prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		User.openMain(phone);
	}

	private void toSettings() {
		User.click(phone, R.id.setting);
		phone.top(SettingsActivity.class);
	}

	/**
	 * Returns the summary of the row with the given key as a string (a null summary comes back as
	 * "null"), or null when no row has that key.
	 */
	private String summary(String key) {
		ListView list = User.settingsList(phone);
		for (int i = 0; i < list.getCount(); i++) {
			android.preference.Preference p = (android.preference.Preference) list.getItemAtPosition(i);
			if (key.equals(p.getKey()))
				return String.valueOf(p.getSummary());
		}
		return null;
	}

	@Test
	public void theSoundButtonCyclesHowtoWithItsIcon() {
		ImageButton sound = phone.top().findViewById(R.id.sound);
		// The i-th press stores howto (i + 1) % 4 and shows icons[i], so the fourth press wraps to
		// howto 0 with sound01.
		int[] icons = {R.drawable.sound02, R.drawable.sound03, R.drawable.sound04, R.drawable.sound01};
		for (int i = 0; i < 4; i++) {
			User.press(phone, sound);
			assertTrue(prefs.getString("KEY_ALARM_SETTING", "").contains("\"howto\":" + (i + 1) % 4));
			assertEquals(icons[i], shadowOf(sound.getDrawable()).getCreatedFromResId());
		}
		// Seeds a howto outside 0..3; the press after it must leave the stored string unchanged.
		prefs.edit().putString("KEY_ALARM_SETTING", "{\"howto\":7,\"howlong\":0,\"howoften\":0}").commit();
		User.press(phone, sound);
		assertEquals("{\"howto\":7,\"howlong\":0,\"howoften\":0}", prefs.getString("KEY_ALARM_SETTING", ""));
	}

	/**
	 * Reports whether the shadow of a keyguard lock from the app's KeyguardManager is enabled.
	 */
	private boolean lockScreenOn() {
		return shadowOf(((KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("")).isEnabled();
	}

	@Test
	public void theLockScreenIsOffOnlyWhileTheMainScreenShows() {
		// MainActivity is showing after setup, so the lock starts off; moving to settings turns it
		// on and coming back turns it off again.
		assertFalse(lockScreenOn());
		toSettings();
		assertTrue(lockScreenOn());
		phone.pressBack();
		assertFalse(lockScreenOn());
	}

	@Test
	public void homeClosesTheSettings() {
		toSettings();
		// The home button is inside the settings list's first child view, so it is reached through
		// the list rather than the activity.
		User.settingsList(phone).getChildAt(0).findViewById(R.id.home).performClick();
		phone.settle();
		phone.top(MainActivity.class);
	}

	@Test
	public void theTutorialBoxFlipsTheStoredFlag() {
		toSettings();
		User.pickSetting(phone, "KEY_TUTORIAL_ST");
		assertTrue(SensorApplication.mDB.mGetTutorialSkip());
		User.pickSetting(phone, "KEY_TUTORIAL_ST");
		assertFalse(SensorApplication.mDB.mGetTutorialSkip());
	}

	@Test
	public void aPickedRingtoneIsStored() {
		toSettings();
		// Phone answers the ringtone picker with this URI and RESULT_OK; a null URI would get
		// RESULT_CANCELED.
		phone.pickedRingtone = Uri.parse("content://media/internal/audio/media/9");
		User.pickSetting(phone, "KEY_RINGTONE_ALARM");
		assertEquals("content://media/internal/audio/media/9", prefs.getString("KEY_RINGTONE_ALARM", ""));
	}

	@Test
	public void theAlarmSettingOpensWithTheSavedChoiceAndStoresTheNewOne() {
		toSettings();
		User.pickSetting(phone, "KEY_ALARM_SETTING");
		AlarmActivity alarm = phone.top(AlarmActivity.class);
		assertEquals("nothing saved yet", R.id.five_minutes, ((RadioGroup) alarm.findViewById(R.id.howoften)).getCheckedRadioButtonId());
		((RadioGroup) alarm.findViewById(R.id.howto)).check(R.id.sound_vibe);
		((RadioGroup) alarm.findViewById(R.id.howlong)).check(R.id.three_minutes);
		((RadioGroup) alarm.findViewById(R.id.howoften)).check(R.id.twenty_minutes);
		User.click(phone, R.id.btn_setting);
		// Each checked button is stored as an index: sound_vibe as howto 1, three_minutes as
		// howlong 2, twenty_minutes as howoften 3.
		assertEquals("{howto:1,howlong:2,howoften:3}", prefs.getString("KEY_ALARM_SETTING", ""));
		assertEquals("소리+진동, 3분 동안, 20분 마다", summary("KEY_ALARM_SETTING"));

		User.pickSetting(phone, "KEY_ALARM_SETTING");
		alarm = phone.top(AlarmActivity.class);
		assertEquals(R.id.sound_vibe, ((RadioGroup) alarm.findViewById(R.id.howto)).getCheckedRadioButtonId());
		assertEquals(R.id.three_minutes, ((RadioGroup) alarm.findViewById(R.id.howlong)).getCheckedRadioButtonId());
		assertEquals(R.id.twenty_minutes, ((RadioGroup) alarm.findViewById(R.id.howoften)).getCheckedRadioButtonId());
		// Cancel closes the screen and leaves the stored value as it was.
		User.click(phone, R.id.btn_cancel);
		assertEquals("{howto:1,howlong:2,howoften:3}", prefs.getString("KEY_ALARM_SETTING", ""));
	}

	@Test
	public void aBadStoredAlarmSettingFallsBackToTheFirstChoices() {
		// howto is out of range and howoff is absent from this stored value.
		prefs.edit().putString("KEY_ALARM_SETTING", "{howto:9,howlong:1}").commit();
		toSettings();
		User.pickSetting(phone, "KEY_ALARM_SETTING");
		AlarmActivity alarm = phone.top(AlarmActivity.class);
		assertEquals(R.id.sound, ((RadioGroup) alarm.findViewById(R.id.howto)).getCheckedRadioButtonId());
		assertEquals(R.id.one_minutes, ((RadioGroup) alarm.findViewById(R.id.howlong)).getCheckedRadioButtonId());
		assertEquals(R.id.five_minutes, ((RadioGroup) alarm.findViewById(R.id.howoften)).getCheckedRadioButtonId());
		((RadioGroup) alarm.findViewById(R.id.howto)).clearCheck();
		User.click(phone, R.id.btn_setting);
		assertEquals("{howto:0,howlong:1,howoften:1}", prefs.getString("KEY_ALARM_SETTING", ""));
		assertEquals("소리, 1분 동안, 5분 마다", summary("KEY_ALARM_SETTING"));
	}

	@Test
	public void restartSchedulesTheIntroAndStopsTheService() {
		toSettings();
		User.pickSetting(phone, "KEY_RESTART_APP");
		User.click(phone, R.id.btn_restart);
		assertNull(phone.top());
		assertNull(phone.service());
		// The intro screen only appears after the clock moves on, because every screen has closed
		// by the time the click returns.
		phone.waitFor(2000);
		phone.top(IntroActivity.class);
	}

	@Test
	public void finishClosesTheAppAndStopsTheService() {
		toSettings();
		User.pickSetting(phone, "KEY_FINISH_APP");
		User.click(phone, R.id.btn_cancel);
		phone.top(SettingsActivity.class);
		User.pickSetting(phone, "KEY_FINISH_APP");
		User.click(phone, R.id.btn_finish);
		assertNull(phone.top());
		assertNull(phone.service());
		// Unlike restart, no screen reopens within 3 s.
		phone.waitFor(3000);
		assertNull(phone.top());
	}

	@Test
	public void thePhoneNumberDialogReturnsTheTypedNumberOnly() {
		// Started directly by intent; the phone_number extra prefills the field.
		Activity sms = phone.start(new Intent(phone.app, SmsActivity.class).putExtra("phone_number", "010"));
		EditText number = sms.findViewById(R.id.phone_number);
		assertEquals("010", number.getText().toString());
		number.setText("01012345678");
		User.click(phone, R.id.btn_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
		assertEquals("01012345678", shadowOf(sms).getResultIntent().getStringExtra("sms_number"));

		// Without the extra, cancel ends with RESULT_CANCELED and no result intent.
		sms = phone.start(new Intent(phone.app, SmsActivity.class));
		User.click(phone, R.id.btn_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());
		assertNull(shadowOf(sms).getResultIntent());
	}
}
