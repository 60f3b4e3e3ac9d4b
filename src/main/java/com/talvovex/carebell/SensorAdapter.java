/*
 * Each sensor gets one SensorControl, made in addSensor with the shared callback and kept in
 * mControls. getView returns that stored view instead of reusing convertView, so a row's view and
 * animation stay with its sensor. Positions are indices into mControls: removeSensor shifts later
 * rows down by one, and getView reassigns each row's ID on every call.
 */
package com.talvovex.carebell;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvovex.carebell.Sensor.CONN_STATE;
import com.talvovex.carebell.Sensor.DETECTION_STATE;
import com.talvovex.carebell.SensorControl.CONTROL_STATE;

import java.util.ArrayList;

/**
 * MainActivity's list: one SensorControl row per sensor, its state taken from the sensor's
 * connection and detection states each time the row is shown.
 */
public class SensorAdapter extends BaseAdapter {
	private Context mContext;
	private ControlCallback mCallback;
	private ArrayList<SensorControl> mControls = new ArrayList<SensorControl>();

	public SensorAdapter(Context context, ControlCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	public void addSensor(Sensor sensor) {
		SensorControl control = new SensorControl(mContext);
		control.setSensor(sensor);
		control.setCallback(mCallback);
		control.setName(sensor.getName());
		mControls.add(control);
		notifyDataSetChanged();
	}

	public Sensor getSensor(int position) {
		return mControls.get(position).getSensor();
	}

	public void removeSensor(int position) {
		mControls.remove(position).stopAnimation();
		notifyDataSetChanged();
	}

	/**
	 * Only the given view's label changes; the Sensor object and mControls are not touched, and
	 * views that are not a SensorControl are ignored.
	 */
	public void renameSensor(View view, String name) {
		if (view instanceof SensorControl)
			((SensorControl) view).setName(name);
	}

	@Override
	public int getCount() {
		return mControls.size();
	}

	@Override
	public Object getItem(int position) {
		return getSensor(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SensorControl control = mControls.get(position);
		Sensor sensor = control.getSensor();
		control.setID(position);

		CONTROL_STATE state;
		// Example: a CONNECTED sensor whose detection state is DETECTED maps to DETECTED, and any
		// other detection state maps to ACTIVATEED. CONNECTING maps to CONNECTING, and every other
		// connection state maps to POWER_OFF.
		if (sensor.getCurConnState() == CONN_STATE.CONNECTED) {
			state = sensor.getCurDetectState() == DETECTION_STATE.DETECTED ?
					CONTROL_STATE.DETECTED : CONTROL_STATE.ACTIVATEED;
		} else if (sensor.getCurConnState() == CONN_STATE.CONNECTING) {
			state = CONTROL_STATE.CONNECTING;
		} else {
			state = CONTROL_STATE.POWER_OFF;
		}

		// setControlState asks the list to redraw, so it is called only on a change.
		if (state != control.ControlState()) {
			control.setControlState(state);
			// A row that stays DETECTED keeps its running animation across redraws, because it is
			// started only on the change.
			if (state == CONTROL_STATE.DETECTED)
				control.alphaAnimation();
			else
				control.stopAnimation();
		}
		return control;
	}
}
