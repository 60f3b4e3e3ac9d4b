/*
 * Tests drive the real screens through Phone, User and SensorDevice. The setup registers one
 * device and spreads its detections over three clock days. Each test then opens the info screen
 * from the main list and checks view text, saved rows and the bytes the device received. Most
 * actions are followed by waitFor or settle, so posted work completes before the next assertion.
 */
package com.talvovex.carebell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)

public class InfoTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private Phone phone;
	private SensorDevice device;
	private Sensor sensor;
	private long now;

	/** Detections: two the day before yesterday, one yesterday, one today, with 45% battery. */
	@Before
	public void detectOnThreeDays() {
		// now is read once, so the setup's clock steps and every expected date in the tests share
		// the same instant.
		now = new Date().getTime();
		phone = new Phone(now - 2 * DAY);
		device = new SensorDevice("AA:BB:CC:DD:EE:01", "CareBell");
		User.openMain(phone);
		sensor = User.register(phone, device);
		device.detect();
		device.detect();
		// Waiting before the clock moves lets these detections be handled while the clock still
		// reads two days back.
		phone.waitFor(100);
		phone.setClock(now - DAY);
		device.detect();
		phone.waitFor(100);
		phone.setClock(now);
		device.battery = 45;
		device.detect();
		phone.waitFor(100);
	}

	private String text(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	private Info2Activity openInfo() {
		User.longPress(phone, User.row(phone, 0));
		return phone.top(Info2Activity.class);
	}

	@Test
	public void longPressShowsTodaysDetectionsStateAndBattery() {
		openInfo();
		assertEquals("CareBell", text(R.id.sensor_name));
		assertEquals("감지됨", text(R.id.sensor_state));
		assertEquals("1 회", text(R.id.detected_count));
		assertTrue(text(R.id.detected_time).matches("\\d\\d:\\d\\d:\\d\\d"));
		ImageView battery = phone.top().findViewById(R.id.batteryLevel);
		assertEquals(R.drawable.battery3_jy, shadowOf(battery.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Closing with xclose returns to the main list, so consecutive calls each start from row 0 of
	 * that list.
	 */
	private String stateLabel() {
		openInfo();
		String label = text(R.id.sensor_state);
		User.click(phone, R.id.xclose);
		return label;
	}

	@Test
	public void stateLabelsFollowConnectionDetectionAndPower() {
		// Each step builds on the one before: a tap on the detected row, then powering all sensors
		// off, then reconnecting and forcing a disconnect, and finally a connect attempt while the
		// device is away. The label is read after each step.
		User.tap(phone, User.row(phone, 0));
		assertEquals("활성화", stateLabel());
		User.click(phone, R.id.outside);
		User.click(phone, R.id.btn_restart);
		phone.waitFor(100);
		assertEquals("전원꺼짐", stateLabel());
		device.comeBack();
		User.swipe(phone, User.row(phone, 0), false);
		User.swipe(phone, User.row(phone, 0), true);
		assertEquals("연결끊김", stateLabel());
		device.leave();
		User.swipe(phone, User.row(phone, 0), false);
		assertEquals("연결중", stateLabel());
	}

	@Test
	public void todaysCountHasOnlyThisSensorsDetectionsOfToday() {
		// A second device with the same name detects twice, yet the first sensor's count stays 1,
		// so the count is kept per sensor as well as per day.
		SensorDevice other = new SensorDevice("AA:BB:CC:DD:EE:02", "CareBell");
		User.register(phone, other);
		other.detect();
		other.detect();
		phone.waitFor(100);
		openInfo();
		assertEquals("1 회", text(R.id.detected_count));
	}

	@Test
	public void initSendsTheInitFrame() {
		openInfo();
		User.click(phone, R.id.btn_init);
		// btn_restart confirms the dialog opened by btn_init. The last byte sent must be 0x04 and
		// the detection state must be reset.
		User.click(phone, R.id.btn_restart);
		phone.waitFor(100);
		assertEquals(Integer.valueOf(0x04), device.received.get(device.received.size() - 1));
		assertEquals(Sensor.DETECTION_STATE.NOT_DETECTED, sensor.getCurDetectState());
	}

	@Test
	public void renameIsSavedAndShownInTheList() {
		// Eight more sensors make nine. After scrolling so position 3 is first visible,
		// User.row(phone, 0) is that row, so the rename must land on saved sensor 3 and on the
		// first visible row only.
		for (int i = 2; i <= 9; i++)
			User.register(phone, new SensorDevice("AA:BB:CC:DD:EE:0" + i, "CareBell"));
		ListView list = phone.top().findViewById(R.id.listView);
		list.setSelection(3);
		phone.settle();
		assertEquals(3, list.getFirstVisiblePosition());
		openInfo();
		User.click(phone, R.id.btn_rename);
		((EditText) phone.top(SensorRenameActivity.class).findViewById(R.id.editTextDialogUserInput)).setText("안방");
		User.click(phone, R.id.btn_ok);
		assertEquals("안방", text(R.id.sensor_name));
		assertEquals("안방", phone.app.getSavedSensors().get(3).getName());
		User.click(phone, R.id.xclose);
		assertEquals("안방", User.row(phone, 0).mName.getText().toString());
		assertEquals("CareBell", User.row(phone, 1).mName.getText().toString());
	}

	@Test
	public void deleteRemovesTheSensorEverywhereAndStopsItsAlarm() {
		// howto 2 is the vibration-only setting in SensorLinkTest's howto table, so no ringtone is
		// needed for the alarm to start.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
				.putString("KEY_ALARM_SETTING", "{\"howto\":2,\"howlong\":0,\"howoften\":0}").commit();
		device.detect();
		phone.waitFor(200);
		assertTrue(phone.app.isAlarmEnabled());
		openInfo();
		User.click(phone, R.id.btn_delete);
		User.click(phone, R.id.btn_restart);
		phone.top(MainActivity.class);
		assertFalse(phone.app.isAlarmEnabled());
		// Deletion must reach all three places: the service's list, the database and the main
		// list's adapter.
		assertEquals(0, phone.service().getSensorList().size());
		assertEquals(0, phone.app.getSavedSensors().size());
		assertEquals(0, ((ListView) phone.top().findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void statisticsCountDaysWeeksAndMonths() {
		openInfo();
		User.click(phone, R.id.btn_statistics);
		SimpleDateFormat day = new SimpleDateFormat("MM월 dd일");
		// A fling of 300 steps one day back and -300 one day forward. Going back, the counts read
		// 1, 1 and 2. Three forward flings from two days back stop at today.
		assertEquals(day.format(new Date(now)) + " 전체 검출 횟수: 1", text(R.id.statistics_text));
		BarGraph graph = phone.top(StatisticsActivity.class).findViewById(R.id.sensor_graph);
		User.fling(phone, graph, 300);
		assertEquals(day.format(new Date(now - DAY)) + " 전체 검출 횟수: 1", text(R.id.statistics_text));
		User.fling(phone, graph, 300);
		assertEquals(day.format(new Date(now - 2 * DAY)) + " 전체 검출 횟수: 2", text(R.id.statistics_text));
		User.fling(phone, graph, -300);
		User.fling(phone, graph, -300);
		User.fling(phone, graph, -300);
		assertEquals("never past today", day.format(new Date(now)) + " 전체 검출 횟수: 1", text(R.id.statistics_text));

		User.click(phone, R.id.btn_week);
		// The averages match 4 detections over 7 days (0.57) and over 28 days (0.14).
		assertEquals("주 평균 검출 횟수: 0.57", text(R.id.statistics_text));
		User.click(phone, R.id.btn_month);
		assertEquals("월 평균 검출 횟수: 0.14", text(R.id.statistics_text));

		User.click(phone, R.id.btn_week);
		// Tapping bar 4 of the week graph, scaled like the taps in BarGraphTest, opens the day
		// graph for two days back with its two detections.
		User.tapAt(phone, graph, graph.week_x_position[4] * graph.rWeek.getWidth() / 575f);
		assertEquals(BarGraph.GRAPH_TYPE.GRAPH_DAY, graph.getGraphType());
		assertEquals(day.format(new Date(now - 2 * DAY)) + " 전체 검출 횟수: 2", text(R.id.statistics_text));
	}

	@Test
	public void olderInfoScreenShowsBatteryTextAndRunsItsDialogs() {
		// The older InfoActivity is started directly with the sensor's address and list position.
		Intent intent = new Intent(phone.app, InfoActivity.class).putExtra("address", sensor.getAddress()).putExtra("position", 0);
		InfoActivity info = (InfoActivity) phone.start(intent);
		assertEquals("1 회", text(R.id.detected_count));
		// The same 45% battery shows as the text " 40%", leading space included.
		assertEquals(" 40%", text(R.id.batteryLevelText));

		User.click(phone, R.id.btn_init);
		// This screen confirms with AlertDialogs rather than dialog activities, so buttons are
		// pressed through ShadowAlertDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.waitFor(100);
		assertEquals(Integer.valueOf(0x04), device.received.get(device.received.size() - 1));

		User.click(phone, R.id.btn_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText("거실");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertEquals("거실", text(R.id.sensor_name));
		assertEquals("거실", sensor.getName());

		User.click(phone, R.id.btn_statistics);
		assertTrue(text(R.id.statistics_text).endsWith("전체 검출 횟수: 1"));
		phone.pressBack();

		User.click(phone, R.id.btn_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
		// Deleting sets the result code RESULT_DEVICE_DELETED, with the address under
		// EXTRA_DEVICE, for the caller.
		assertEquals(IntentConstants.RESULT_DEVICE_DELETED, shadowOf(info).getResultCode());
		assertEquals(sensor.getAddress(), shadowOf(info).getResultIntent().getStringExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE));
	}

	@Test
	public void anUnknownAddressLeavesRenameOff() {
		// With an address no sensor has, pressing rename opens neither a screen nor a dialog.
		phone.start(new Intent(phone.app, InfoActivity.class).putExtra("address", "00:00:00:00:00:00"));
		User.press(phone, phone.top().findViewById(R.id.btn_rename));
		assertEquals(InfoActivity.class, phone.top().getClass());
		assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void logListsEveryRowWithItsLabel() {
		phone.start(new Intent(phone.app, LogActivity.class));
		ListView log = phone.top().findViewById(R.id.listLogView);
		int detected = 0;
		for (int i = 0; i < log.getCount(); i++) {
			@SuppressWarnings("unchecked")
			java.util.Map<String, String> row = (java.util.Map<String, String>) log.getItemAtPosition(i);
			assertEquals("CareBell", row.get("name"));
			if (row.get("state").equals("감지됨"))
				detected++;
		}
		// Each of the four detections from setup appears once. The log also holds other rows, and
		// its length must equal the row count of the sensor_log table.
		assertEquals(4, detected);
		assertEquals(phone.app.getDB().getReadableDatabase().rawQuery("SELECT * FROM sensor_log", null).getCount(), log.getCount());
		assertEquals("연결됨", ((java.util.Map<?, ?>) log.getItemAtPosition(0)).get("state"));
	}
}
