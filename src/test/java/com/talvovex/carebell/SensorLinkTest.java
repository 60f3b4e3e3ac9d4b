/*
 * Every test begins with one device registered and connected through the main screen. SensorDevice
 * plays the peripheral, Phone.waitFor lets timed work such as reconnects and alarm rounds run, and
 * phone.delivered is the intent the tests inspect for its ActionType and Position extras. Alarm
 * behaviour comes from two default preferences: KEY_ALARM_SETTING, a JSON object with howto,
 * howlong and howoften, and KEY_RINGTONE_ALARM.
 */
package com.talvovex.carebell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.talvovex.carebell.Sensor.CONN_STATE;
import com.talvovex.carebell.Sensor.DETECTION_STATE;
import com.talvovex.carebell.SensorControl.CONTROL_STATE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {
	private Phone phone;
	private SensorDevice device;
	private Sensor sensor;

	@Before
	public void registerOneSensor() {
		phone = new Phone();
		device = new SensorDevice("AA:BB:CC:DD:EE:01", "CareBell");
		User.openMain(phone);
		sensor = User.register(phone, device);
	}

	private void setAlarm(String json, String ringtone) {
		// Both keys are committed together and synchronously, so the next alarm reads the new
		// values.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
				.putString("KEY_ALARM_SETTING", json).putString("KEY_RINGTONE_ALARM", ringtone).commit();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void registeringListsAndConnectsTheSensorOnceEach() {
		// A second device connects and shows as row 1 with the ready label. Re-registering the
		// first only shows a toast, leaving both counts at 2.
		SensorDevice second = new SensorDevice("AA:BB:CC:DD:EE:02", "Pee Sensor");
		Sensor other = User.register(phone, second);
		assertEquals(CONN_STATE.CONNECTED, other.getCurConnState());
		assertEquals("Pee Sensor", User.row(phone, 1).mName.getText().toString());
		assertEquals(phone.app.getString(R.string.state_ready), User.row(phone, 1).mStateInfo.getText().toString());
		assertEquals(2, phone.app.getSavedSensors().size());

		User.register(phone, device);
		assertEquals("이미 등록된 센서 입니다", ShadowToast.getTextOfLatestToast());
		assertEquals(2, phone.service().getSensorList().size());
		assertEquals(2, phone.app.getSavedSensors().size());

		// Under the Korean locale, a device advertising the same name as the first gets a
		// different name, and one with no name keeps null. Both still join the service, making 4.
		Locale.setDefault(Locale.KOREA);
		assertEquals("케어벨", User.register(phone, new SensorDevice("AA:BB:CC:DD:EE:03", "CareBell")).getName());
		assertNull(User.register(phone, new SensorDevice("AA:BB:CC:DD:EE:04", null)).getName());
		assertEquals(4, phone.service().getSensorList().size());
	}

	@Test
	public void aRemovedSensorStaysAwayAndTheNextOneMovesUp() {
		SensorDevice second = new SensorDevice("AA:BB:CC:DD:EE:02", "CareBell");
		User.register(phone, second);
		// The first sensor is deleted while out of range. 8 s after it returns it must still be
		// unconnected. The second sensor's events must now carry Position 0, and registering the
		// first again must place it at position 1.
		device.leave();
		phone.waitFor(50);
		User.longPress(phone, User.row(phone, 0));
		User.click(phone, R.id.btn_delete);
		User.click(phone, R.id.btn_restart);
		device.comeBack();
		phone.waitFor(8000);
		assertFalse(device.isConnected());

		second.detect();
		phone.waitFor(200);
		assertEquals(0, phone.delivered.getIntExtra("Position", -1));
		assertEquals(1, User.register(phone, device).getPosition());
	}

	@Test
	public void swipeLeftDisconnectsAndSwipeRightConnects() {
		// true swipes left and false swipes right on the row.
		User.swipe(phone, User.row(phone, 0), true);
		assertEquals(CONN_STATE.FORCE_DISCONNECTED, sensor.getCurConnState());
		assertEquals(CONTROL_STATE.POWER_OFF, User.row(phone, 0).ControlState());
		assertFalse(device.isConnected());

		User.swipe(phone, User.row(phone, 0), false);
		assertEquals("연결 하는 중.", ShadowToast.getTextOfLatestToast());
		assertEquals(CONN_STATE.CONNECTED, sensor.getCurConnState());
		assertEquals(CONTROL_STATE.ACTIVATEED, User.row(phone, 0).ControlState());
	}

	@Test
	public void wrongMovesOnlyToast() {
		MainActivity main = phone.top(MainActivity.class);
		// The handler is called directly. A right swipe on a connected row and a left swipe on a
		// disconnected row each only show a toast, each with its own text, and the state stays
		// put.
		main.onControlAction(User.row(phone, 0), SensorControl.CONTROL_ACTION.SWIPE_RIGHT);
		assertEquals("잘못된 행동입니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(CONN_STATE.CONNECTED, sensor.getCurConnState());

		device.leave();
		phone.waitFor(50);
		main.onControlAction(User.row(phone, 0), SensorControl.CONTROL_ACTION.SWIPE_LEFT);
		assertEquals("잘못된 행동 입니다:.", ShadowToast.getTextOfLatestToast());
		assertEquals(CONN_STATE.DISCONNECTED, sensor.getCurConnState());
	}

	@Test
	public void anUnexpectedDropReconnects() {
		device.leave();
		phone.waitFor(50);
		// An unexpected drop leaves DISCONNECTED, unlike the FORCE_DISCONNECTED of a swipe, and
		// the device is reconnected within 1.5 s of coming back.
		assertEquals(CONN_STATE.DISCONNECTED, sensor.getCurConnState());
		assertEquals(CONTROL_STATE.POWER_OFF, User.row(phone, 0).ControlState());
		device.comeBack();
		phone.waitFor(1500);
		assertEquals(CONN_STATE.CONNECTED, sensor.getCurConnState());
		assertEquals(CONTROL_STATE.ACTIVATEED, User.row(phone, 0).ControlState());
	}

	@Test
	public void aDetectionIsLoggedRingsUntilClickedAndAClickReArms() {
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The tone gets 1000 ms media info so the shadow player can load it. The create listener
		// collects every player so the newest can be checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ArrayList<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		setAlarm("{\"howto\":0,\"howlong\":0,\"howoften\":0}", tone.toString());

		device.detect();
		phone.waitFor(200);
		assertEquals(DETECTION_STATE.DETECTED, sensor.getCurDetectState());
		assertEquals("ACTION_DATA_AVAILABLE", phone.delivered.getStringExtra("ActionType"));
		Cursor log = phone.app.getDB().getReadableDatabase().rawQuery(
				"SELECT * FROM sensor_log WHERE address=? AND state=2", new String[]{sensor.getAddress()});
		// Expected: one log row with state=2 for this address, 0x02 as the last byte sent, and,
		// under howto 0, sound without vibration.
		assertEquals(1, log.getCount());
		assertEquals(Integer.valueOf(0x02), device.received.get(device.received.size() - 1));
		assertTrue(phone.app.isAlarmEnabled());
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertFalse(vibrating());
		assertEquals(CONTROL_STATE.DETECTED, User.row(phone, 0).ControlState());

		// The first tap stops the alarm and leaves NEED_INITIALIZED. The second tap sends 0x04,
		// the device's sensitivity reads 1, and the state returns to NOT_DETECTED.
		User.tap(phone, User.row(phone, 0));
		assertFalse(phone.app.isAlarmEnabled());
		assertEquals(DETECTION_STATE.NEED_INITIALIZED, sensor.getCurDetectState());
		assertEquals(CONTROL_STATE.ACTIVATEED, User.row(phone, 0).ControlState());

		User.tap(phone, User.row(phone, 0));
		assertEquals(Integer.valueOf(0x04), device.received.get(device.received.size() - 1));
		assertEquals(1, device.sensitivity);
		assertEquals(DETECTION_STATE.NOT_DETECTED, sensor.getCurDetectState());
	}

	@Test
	public void howtoPicksSoundAndVibration() {
		Uri tone = Uri.parse("content://media/internal/audio/media/8");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Each row holds {sound, vibration} for one howto value: 0 is sound only, 1 both, 2
		// vibration only, 3 neither, and 4 both. The alarm counts as enabled when either is on.
		boolean[][] expected = {{true, false}, {true, true}, {false, true}, {false, false}, {true, true}};
		for (int howto = 0; howto < expected.length; howto++) {
			setAlarm("{\"howto\":" + howto + ",\"howlong\":0,\"howoften\":0}", tone.toString());
			sensor.setCurDetectState(DETECTION_STATE.DETECTED);
			phone.service().startAlarm();
			phone.waitFor(150);
			assertEquals("howto " + howto, expected[howto][0] || expected[howto][1], phone.app.isAlarmEnabled());
			assertEquals("howto " + howto, expected[howto][1], vibrating());
			// Stopping after each round lets the next howto start from a quiet alarm.
			phone.app.stopAlarm();
		}
		// An empty ringtone with the sound-only setting gives no alarm at all.
		setAlarm("{\"howto\":0,\"howlong\":0,\"howoften\":0}", "");
		phone.service().startAlarm();
		assertFalse("no ringtone picked: no sound", phone.app.isAlarmEnabled());
	}

	@Test
	public void aVibrationAlarmLastsItsRoundsAndRepeats() {
		setAlarm("{\"howto\":2,\"howlong\":1,\"howoften\":1}", "");
		device.detect();
		// With howlong 1 and howoften 1: at 33.6 s the second 30 s round runs, and at 63.6 s both
		// rounds are over. At 360.6 s, about 5 min after the end, it vibrates again.
		phone.waitFor(100 + 33500);
		assertTrue("second 30 s round", vibrating());
		phone.waitFor(30000);
		assertFalse("ended after two rounds", vibrating());
		phone.waitFor(297000);
		assertTrue("again 5 min after the end", vibrating());
	}

	@Test
	public void powerOffAllTurnsConnectedSensorsOff() {
		// outside then btn_restart powers off the connected sensor: the last byte is 0x05, and the
		// sensor is forced off with an active state of POWER_OFF.
		User.click(phone, R.id.outside);
		User.click(phone, R.id.btn_restart);
		phone.waitFor(100);
		assertEquals(Integer.valueOf(0x05), device.received.get(device.received.size() - 1));
		assertEquals(CONN_STATE.FORCE_DISCONNECTED, sensor.getCurConnState());
		assertEquals(Sensor.ACTIVE_SATE.POWER_OFF, sensor.getCurActiveSate());
		assertEquals(CONTROL_STATE.POWER_OFF, User.row(phone, 0).ControlState());
	}

	@Test
	public void bluetoothOffDisconnectsAllAndAsksToRestart() {
		// Turning Bluetooth off must force the disconnect, deliver a GATT status broadcast and
		// show exactly one restart dialog.
		phone.bluetooth(false);
		phone.waitFor(200);
		assertEquals(CONN_STATE.FORCE_DISCONNECTED, sensor.getCurConnState());
		assertEquals("ACTION_GATT_STATUS", phone.delivered.getStringExtra("ActionType"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("블루투스 상태변화", shadowOf(dialog).getTitle().toString());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void batteryReportSetsTheLevel() {
		// 45 falls in LEVEL_40 and 100 in LEVEL_FULL.
		device.reportBattery(45);
		phone.waitFor(50);
		assertEquals(Sensor.BATTERY_LEVEL.LEVEL_40, sensor.getBatteryLevel());
		device.reportBattery(100);
		phone.waitFor(50);
		assertEquals(Sensor.BATTERY_LEVEL.LEVEL_FULL, sensor.getBatteryLevel());
	}

	@Test
	public void aRestartedServiceReconnectsTheSavedSensors() {
		SensorService first = phone.service();
		phone.bluetooth(false);
		phone.waitFor(200);
		phone.bluetooth(true);
		// The dialog's positive button restarts the app: at first the service is gone. After the
		// waits and a back press, a new service has the saved sensor connected again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertNull(phone.service());
		phone.waitFor(2000);
		phone.waitFor(2000);
		phone.pressBack();
		phone.waitFor(100);
		assertNotSame(first, phone.service());
		Sensor saved = phone.service().findSensor(device.device.getAddress());
		assertNotNull(saved);
		assertEquals(CONN_STATE.CONNECTED, saved.getCurConnState());
		assertEquals(CONTROL_STATE.ACTIVATEED, User.row(phone, 0).ControlState());
	}

	@Test
	public void packetsOutsideTheFrameChangeNothing() {
		// Each of these three packets differs from the accepted one below in length, first, second
		// or last byte, and none may change detection or battery. The packet sent after them then
		// sets LEVEL_40.
		device.send(new byte[]{(byte) 0xAA, (byte) 0x82, 50, 0x00});
		device.send(new byte[]{0x00, (byte) 0x82, 50, 0x00, 0x55});
		device.send(new byte[]{(byte) 0xAA, (byte) 0x82, 50, 0x00, 0x00});
		phone.waitFor(50);
		assertEquals(DETECTION_STATE.NOT_DETECTED, sensor.getCurDetectState());
		assertEquals(Sensor.BATTERY_LEVEL.LEVEL_EMPTY, sensor.getBatteryLevel());
		device.send(new byte[]{(byte) 0xAA, (byte) 0x83, 50, 0x00, 0x55});
		phone.waitFor(50);
		assertEquals(Sensor.BATTERY_LEVEL.LEVEL_40, sensor.getBatteryLevel());
	}

	@Test
	public void findAndRemoveAnswerWhetherTheSensorWasListed() {
		SensorService service = phone.service();
		assertNull(service.findSensor("00:00:00:00:00:00"));
		assertFalse(service.removeSensor(null));
		assertTrue(service.removeSensor(sensor));
		assertNull(service.findSensor(sensor.getAddress()));
		assertEquals(0, phone.app.getSavedSensors().size());
		assertFalse(service.removeSensor(sensor));
	}
}
