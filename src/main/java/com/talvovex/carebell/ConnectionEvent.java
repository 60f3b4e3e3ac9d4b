/*
 * Callbacks for a sensor detection and for a connection state change.
 */
package com.talvovex.carebell;

public interface ConnectionEvent {
	void onDetect(Sensor sensor);
	void onStatusChanged(Sensor.CONN_STATE state);
}
