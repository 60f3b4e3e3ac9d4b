package com.talvovex.carebell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches the app as the phone does, through the manifest's launcher
 * intent, with Phone playing the phone's side, follows the 2 s splash and prints each screen it
 * reaches. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Phone phone = new Phone();
		phone.printScreens = true;
		phone.launch();
		phone.waitFor(2000);
	}
}
