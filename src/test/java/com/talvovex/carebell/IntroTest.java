package com.talvovex.carebell;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	@Test
	public void firstRunGoesFromTheSplashToTheTutorial() {
		Phone phone = new Phone();
		assertEquals(IntroActivity.class, phone.launch().getClass());
		phone.waitFor(1900);
		assertEquals(IntroActivity.class, phone.top().getClass());
		phone.waitFor(100);
		assertEquals(TutorialActivity.class, phone.top().getClass());
	}
}
