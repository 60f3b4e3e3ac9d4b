package com.talvovex.carebell;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

/** What a user does on the app's screens, for the tests. */
final class User {
	static MainActivity openMain(Phone phone) {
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
		phone.waitFor(1000);
		ViewGroup content = phone.top(RegisterActivity.class).findViewById(android.R.id.content);
		ListView list = (ListView) content.getChildAt(0);
		for (int i = 0; i < list.getCount(); i++)
			if (((String) list.getItemAtPosition(i)).endsWith(device.device.getAddress()))
				list.performItemClick(null, i, i);
		phone.settle();
		phone.waitFor(100);
		return phone.service().findSensor(device.device.getAddress());
	}

	static SensorControl row(Phone phone, int position) {
		ListView list = phone.top(MainActivity.class).findViewById(R.id.listView);
		return (SensorControl) list.getChildAt(position);
	}

	/** Drags the row's thumb to the left or right end of its track and lets go. */
	static void swipe(Phone phone, SensorControl row, boolean left) {
		float end = left ? row.backGround.getX() - row.thumb.getWidth() / 2
				: row.backGround.getX() + row.backGround.getWidth() - row.thumb.getWidth() / 2;
		touch(phone, row, end + row.backGround.getWidth() / 2);
	}

	static void tap(Phone phone, SensorControl row) {
		touch(phone, row, -1);
	}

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
