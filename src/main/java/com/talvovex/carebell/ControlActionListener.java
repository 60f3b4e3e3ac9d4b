/*
 * Callback receiving the SensorControl whose animation has ended.
 */
package com.talvovex.carebell;

public interface ControlActionListener {
	public void onAnimationEnd(SensorControl control);
}
