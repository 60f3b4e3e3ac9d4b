/*
 * Turns user gestures into calls on the views of whichever activity Phone holds on top: clicks,
 * synthetic touch sequences, list picks and the app-opening routine. Each helper ends in
 * Phone.settle or waitFor, so activities started or finished, posted work and service changes are
 * handled before the caller asserts.
 */
package com.talvovex.carebell;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** What a user does on the app's screens, for the tests. */
final class User {
	static MainActivity openMain(Phone phone) {
		// Waits out the 2 s splash; after the back press, top(MainActivity.class) throws unless
		// MainActivity is on top.
		phone.launch();
		phone.waitFor(2000);
		phone.pressBack();
		return phone.top(MainActivity.class);
	}

	static void click(Phone phone, int id) {
		phone.top().findViewById(id).performClick();
		phone.settle();
	}

	/** Taps +, waits for the scan and picks the device from RegisterActivity's list. */
	static Sensor register(Phone phone, SensorDevice device) {
		click(phone, R.id.add_sensor);
		// One second covers at least one advertisement from SensorDevice.
		phone.waitFor(1000);
		ViewGroup content = phone.top(RegisterActivity.class).findViewById(android.R.id.content);
		ListView list = (ListView) content.getChildAt(0);
		// Rows are strings ending in the address; every matching row is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (((String) list.getItemAtPosition(i)).endsWith(device.device.getAddress()))
				list.performItemClick(null, i, i);
		phone.settle();
		// The 100 ms lets GATT callbacks posted to the main looper run before the service is asked
		// for the sensor.
		phone.waitFor(100);
		return phone.service().findSensor(device.device.getAddress());
	}

	static SensorControl row(Phone phone, int position) {
		ListView list = phone.top(MainActivity.class).findViewById(R.id.listView);
		return (SensorControl) list.getChildAt(position);
	}

	/** Drags the row's thumb to the left or right end of its track and lets go. */
	static void swipe(Phone phone, SensorControl row, boolean left) {
		// Example: a track at x 0 that is 200 wide, with a 40 wide thumb, gives end -20 or 180, so
		// the move goes to 80 or 280.
		float end = left ? row.backGround.getX() - row.thumb.getWidth() / 2
				: row.backGround.getX() + row.backGround.getWidth() - row.thumb.getWidth() / 2;
		touch(phone, row, end + row.backGround.getWidth() / 2);
	}

	static void tap(Phone phone, SensorControl row) {
		touch(phone, row, -1);
	}

	static void longPress(Phone phone, SensorControl row) {
		row.performLongClick();
		phone.settle();
	}

	/** Flings across the view: a negative dx goes to the left. */
	static void fling(Phone phone, View view, int dx) {
		long t = SystemClock.uptimeMillis();
		// Width 400 with dx -200 starts at x 300, moves through 250, 200, 150 and 100 at 10 ms
		// steps, and lifts at 100.
		int x = view.getWidth() / 2 - dx / 2;
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		phone.waitFor(1000);
	}

	/** Presses and releases a view: the touch listener sees both, then the click follows. */
	static void press(Phone phone, View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		phone.settle();
	}

	static ListView settingsList(Phone phone) {
		return phone.top(SettingsActivity.class).getFragmentManager().findFragmentById(android.R.id.content)
				.getView().findViewById(android.R.id.list);
	}

	/** Taps the preference row with the given key in the settings list. */
	static void pickSetting(Phone phone, String key) {
		ListView list = settingsList(phone);
		// Passes the child at index i, which is the row's view only while the list shows its first
		// item at the top.
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(list.getChildAt(i), i, i);
		phone.settle();
	}

	static void tapAt(Phone phone, View view, float x) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		phone.settle();
	}

	/**
	 * A negative toX skips the move, which is how tap works, so the up event lands where the down
	 * did.
	 */
	private static void touch(Phone phone, SensorControl row, float toX) {
		long t = SystemClock.uptimeMillis();
		float x = row.thumb.getX() + 5;
		row.thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		if (toX >= 0) {
			row.thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 5, 0));
			phone.waitFor(20);
			x = toX;
		}
		row.thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5, 0));
		phone.settle();
		phone.waitFor(100);
	}
}
