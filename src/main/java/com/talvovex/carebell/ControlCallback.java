/*
 * Callbacks taking a SensorControl, reporting an action, a click, a touch, a needed update and
 * readiness.
 */
package com.talvovex.carebell;

public interface ControlCallback {
	void onControlAction(SensorControl control,
			SensorControl.CONTROL_ACTION action);

	void onControlClick(SensorControl control);

	void onControlTouch(SensorControl control);

	void onControlNeedUpdate(SensorControl control);

	void onControlReady(SensorControl control);
}
