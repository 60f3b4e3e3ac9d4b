/*
 * One instance backs every screen. onCreate opens the database into the static mDB and loads the
 * tutorial-skip flag. Sensor storage calls pass straight to mDB, and alarm start and stop go to
 * whatever service setService last stored. The two boolean flags are only stored here; other code
 * sets them.
 */
package com.talvovex.carebell;

import android.app.Application;

import java.util.ArrayList;

/**
 * Holds the app's database, the running SensorService and the alarm state for every screen.
 */
public class SensorApplication extends Application {
	public static SensorDatabase mDB;
	public static boolean mIsSkipTutorial = false;

	private SensorService mService = null;
	private boolean mAlarmEnabled = false;
	private boolean mActivityVisible = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mDB = new SensorDatabase(this, SensorService.SHARED_PREFS_FILE, null, 1);
		mDB.mInsertTutorialSkip();
		mIsSkipTutorial = mDB.mGetTutorialSkip();
	}

	public SensorDatabase getDB() {
		return mDB;
	}

	public void setService(SensorService service) {
		mService = service;
	}

	public SensorService getService() {
		return mService;
	}

	public ArrayList<Sensor> getSavedSensors() {
		return mDB.getAllSensors();
	}

	public void insertSensor(Sensor sensor) {
		mDB.insertSensor(sensor);
	}

	public void updateSensor(Sensor sensor) {
		mDB.updateSensor(sensor);
	}

	public void deleteSensor(Sensor sensor) {
		mDB.deleteSensor(sensor);
	}

	public void startAlarm() {
		// Before setService is called, or after it is given null, alarm requests are silently
		// dropped.
		if (mService != null)
			mService.startAlarm();
	}

	public void stopAlarm() {
		if (mService != null)
			mService.stopAlarm();
	}

	public boolean isAlarmEnabled() {
		return mAlarmEnabled;
	}

	public void setAlarmState(boolean enabled) {
		mAlarmEnabled = enabled;
	}

	public void activityResumed() {
		mActivityVisible = true;
	}

	public void activityPaused() {
		mActivityVisible = false;
	}
}
