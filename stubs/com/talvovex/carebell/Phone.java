package com.talvovex.carebell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/**
 * Stand-in for the phone's own side, which Robolectric does not play. It switches Bluetooth,
 * answers the system's Bluetooth, permission and ringtone dialogs, creates SensorService when the
 * app starts it and hands its binder to bindService, destroys it when the app stops it, runs the
 * activities the app starts (handing results back to the caller, reusing a singleTop activity)
 * and delivers what PendingIntents and alarms send.
 */
public class Phone {
	public final SensorApplication app;
	public final ShadowApplication shadowApp;
	/** The user's answers to the system's dialogs. */
	public boolean allowBluetooth = true;
	public boolean allowLocation = true;
	public Uri pickedRingtone;
	/** The intent last delivered to an activity. */
	public Intent delivered;
	/** Prints each screen as it comes to the front. */
	public boolean printScreens = false;

	private ServiceController<SensorService> service;
	private boolean serviceCreated = false;
	private final ArrayList<Screen> stack = new ArrayList<Screen>();
	private Activity lastSeen;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		Intent request;
		int requestCode;
		boolean resumed;

		void pause() {
			if (resumed)
				controller.pause();
			resumed = false;
		}

		void resume() {
			if (!resumed && !controller.get().isFinishing())
				controller.resume();
			resumed = !controller.get().isFinishing();
		}
	}

	public Phone() {
		this(new Date().getTime());
	}

	/** A phone whose clock reads the given time, in milliseconds since the epoch. */
	public Phone(long clock) {
		SystemClock.setCurrentTimeMillis(clock);
		app = (SensorApplication) RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowApp.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		prepareService();
	}

	/** The service object exists before the app starts it, so bindService can get its binder. */
	private void prepareService() {
		service = Robolectric.buildService(SensorService.class);
		shadowApp.setComponentNameAndServiceForBindService(
				new ComponentName(app, SensorService.class), service.get().onBind(null));
		serviceCreated = false;
	}

	/** Creates SensorService once the app has started or bound it, before its binder is handed on. */
	private void createAskedService() {
		if (shadowApp.getNextStartedService() != null && !serviceCreated) {
			service.create().startCommand(0, 1);
			serviceCreated = true;
		}
	}

	public SensorService service() {
		return serviceCreated ? service.get() : null;
	}

	/** Taps the app's icon: the launcher intent of the manifest. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent, null, -1);
		settle();
		return top();
	}

	/** Another app, or the user through one, opens a screen of this app by intent. */
	public Activity start(Intent intent) {
		open(intent, null, -1);
		settle();
		return top();
	}

	/** Sets the phone's clock forward to the given time and lets the app run on. */
	public void setClock(long millis) {
		SystemClock.setCurrentTimeMillis(millis);
		settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (a == null || a.getClass() != cls)
			throw new AssertionError("on top: " + (a == null ? "nothing" : a.getClass().getSimpleName()));
		return (T) a;
	}

	/** Lets time pass on the phone, then handles what the app did meanwhile. */
	public void waitFor(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + millis;
		settle();
		while (SystemClock.uptimeMillis() < end) {
			long now = SystemClock.uptimeMillis();
			long next = looper.getNextScheduledTaskTime().toMillis();
			// A task due now was posted by the last frame: the next frame comes 16 ms later.
			looper.idleFor(Duration.ofMillis(next == 0 ? end - now : next > now ? Math.min(end, next) - now : 16));
			settle();
		}
	}

	public void pressBack() {
		top().onBackPressed();
		settle();
	}

	public void bluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		settle();
	}

	/** Runs the main looper and plays the system's part until nothing is left to do. */
	public void settle() {
		for (int round = 0; round < 200; round++) {
			createAskedService();
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowApp.getNextStoppedService() != null && serviceCreated) {
				service.destroy();
				prepareService();
				continue;
			}
			Intent started = shadowApp.getNextStartedActivity();
			if (started != null) {
				ShadowActivity.IntentForResult forResult =
						lastSeen == null ? null : shadowOf(lastSeen).getNextStartedActivityForResult();
				open(started, stack.isEmpty() ? null : stack.get(stack.size() - 1),
						forResult == null ? -1 : forResult.requestCode);
				continue;
			}
			if (closeFinished() || fireAlarm())
				continue;
			display();
			return;
		}
		throw new AssertionError("the app does not settle");
	}

	private void open(Intent intent, Screen caller, int requestCode) {
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			if (allowBluetooth)
				shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			answer(caller, intent, requestCode, allowBluetooth ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			return;
		}
		if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(intent.getAction())) {
			answer(caller, intent, requestCode, pickedRingtone == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, pickedRingtone));
			return;
		}
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
			String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			int[] results = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				if (allowLocation)
					shadowApp.grantPermissions(names[i]);
				else
					shadowApp.denyPermissions(names[i]);
				results[i] = allowLocation ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			answer(caller, intent, requestCode, Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
			return;
		}
		delivered = intent;
		Class<? extends Activity> cls;
		ActivityInfo info;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int found = stack.size() - 1;
			while (found >= 0 && stack.get(found).controller.get().getClass() != cls)
				found--;
			for (int i = stack.size() - 1; found >= 0 && i > found; i--)
				stack.get(i).controller.get().finish();
			while (closeFinished())
				;
		}
		Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (singleTop && top != null && top.controller.get().getClass() == cls) {
			top.pause();
			top.controller.newIntent(intent);
			top.resume();
			shown(top);
			return;
		}
		if (top != null)
			top.pause();
		Screen screen = new Screen();
		screen.caller = caller;
		screen.request = intent;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(cls, intent);
		stack.add(screen);
		lastSeen = screen.controller.get();
		screen.controller.create();
		createAskedService();
		if (!lastSeen.isFinishing()) {
			screen.controller.start().postCreate(null);
			screen.resume();
			screen.controller.visible();
		}
		shown(screen);
	}

	private void answer(Screen caller, Intent request, int requestCode, int resultCode, Intent data) {
		if (caller == null || requestCode < 0)
			return;
		caller.pause();
		shadowOf(caller.controller.get()).receiveResult(request, resultCode, data);
		caller.resume();
	}

	/** The display: draws a frame of the screen on top (views that scroll move on as they are drawn). */
	private void display() {
		View screen = stack.isEmpty() ? null : top().getWindow().getDecorView();
		if (screen != null && screen.getWidth() > 0 && screen.getHeight() > 0)
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private boolean fireAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			if (alarm.getTriggerAtMs() <= (rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				alarms.fireAlarm(alarm);
				return true;
			}
		}
		return false;
	}

	private boolean closeFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			screen.pause();
			screen.controller.stop().destroy();
			if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
				ShadowActivity finished = shadowOf(activity);
				shadowOf(screen.caller.controller.get()).receiveResult(screen.request,
						finished.getResultCode(), finished.getResultIntent());
			}
			if (wasTop && !stack.isEmpty()) {
				Screen below = stack.get(stack.size() - 1);
				below.resume();
				if (below.resumed)
					shown(below);
			}
			return true;
		}
		return false;
	}

	private void shown(Screen screen) {
		if (printScreens)
			System.out.println("화면: " + screen.controller.get().getClass().getSimpleName());
	}
}
