/*
 * Tests follow the launch path from IntroActivity's splash, through the Bluetooth and location
 * checks, to TutorialActivity or MainActivity, plus GuideActivity's paging. Phone's allowBluetooth
 * and allowLocation are set before launch to choose how the system requests are answered. The
 * tutorial's skip choice is read back through SensorApplication.mDB.
 */
package com.talvovex.carebell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh Phone.
	 */
	private final Phone phone = new Phone();

	@Test
	public void firstRunGoesFromTheSplashToTheTutorial() {
		assertEquals(IntroActivity.class, phone.launch().getClass());
		// The splash is still shown at 1900 ms and gone by 2000 ms, so its delay lies between the
		// two.
		phone.waitFor(1900);
		assertEquals(IntroActivity.class, phone.top().getClass());
		phone.waitFor(100);
		assertEquals(TutorialActivity.class, phone.top().getClass());
	}

	@Test
	public void withoutBluetoothTheIntroCloses() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		phone.launch();
		assertEquals("블루투스를 이용할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(phone.top());
	}

	@Test
	public void bluetoothOffIsEnabledOnRequestOrTheIntroCloses() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The first launch refuses enabling and leaves no activity; the second allows it and goes
		// on to the tutorial.
		phone.allowBluetooth = false;
		phone.launch();
		assertNull(phone.top());

		phone.allowBluetooth = true;
		phone.launch();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		phone.waitFor(2000);
		assertEquals(TutorialActivity.class, phone.top().getClass());
	}

	@Test
	public void deniedLocationIsExplainedAndAskedAgain() {
		phone.shadowApp.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		phone.allowLocation = false;
		phone.launch();
		phone.waitFor(2000);
		assertEquals(IntroActivity.class, phone.top().getClass());
		AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(why.isShowing());
		// Empty result arrays, as the platform delivers when a request is interrupted, must also
		// bring up a second explanation dialog.
		phone.top(IntroActivity.class).onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		phone.allowLocation = true;
		// With location now allowed, the dialog's positive button asks again and the flow
		// continues to the tutorial.
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		phone.waitFor(2000);
		assertEquals(TutorialActivity.class, phone.top().getClass());
	}

	private ViewPager toTutorial() {
		phone.launch();
		phone.waitFor(2000);
		return phone.top(TutorialActivity.class).findViewById(R.id.pager);
	}

	@Test
	public void theTutorialStoresDontReadAgainOnItsLastPage() {
		ViewPager pager = toTutorial();
		User.fling(phone, pager, -200);
		User.fling(phone, pager, -200);
		assertEquals(2, pager.getCurrentItem());
		View box = null;
		// Several pages can be children of the pager at once, so the box is taken from whichever
		// child shows its bottom bar.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.rlNotReadAgainBottom).getVisibility() == View.VISIBLE)
				box = pager.getChildAt(i).findViewById(R.id.tvNotReadAgainCheckBox);
		box.performClick();
		assertTrue(box.isSelected());
		// One fling back and two forward: the second forward fling, from the last page, leaves the
		// tutorial for the main screen.
		User.fling(phone, pager, 200);
		User.fling(phone, pager, -200);
		User.fling(phone, pager, -200);
		phone.waitFor(500);
		phone.top(MainActivity.class);
		assertTrue(SensorApplication.mDB.mGetTutorialSkip());

		phone.pressBack();
		// With the box ticked, the next launch goes from the splash straight to the main screen.
		phone.launch();
		phone.waitFor(2000);
		phone.top(MainActivity.class);
	}

	@Test
	public void untickedTheTutorialComesAgainAndBackGoesToTheMainScreen() {
		ViewPager pager = toTutorial();
		for (int i = 0; i < 3; i++)
			User.fling(phone, pager, -200);
		phone.waitFor(500);
		phone.top(MainActivity.class);
		assertFalse(SensorApplication.mDB.mGetTutorialSkip());
		phone.pressBack();
		// Left unticked, the tutorial shows again, and back from it lands on the main screen.
		toTutorial();
		phone.pressBack();
		phone.top(MainActivity.class);
	}

	@Test
	public void theGuidePagesByTapAndSwipeAndBackLeaves() {
		GuideActivity guide = (GuideActivity) phone.start(new Intent(phone.app, GuideActivity.class));
		View page = guide.findViewById(R.id.guide_layout_id);
		View screen = guide.getWindow().getDecorView();
		// A tap moves to page 2, a right fling goes back to 1, and two left flings reach 3. A tap
		// on page 3 opens the main screen.
		User.tapAt(phone, screen, 100);
		assertEquals(R.drawable.main_guide_2, shadowOf(page.getBackground()).getCreatedFromResId());
		User.fling(phone, screen, 200);
		assertEquals(R.drawable.main_guide_1, shadowOf(page.getBackground()).getCreatedFromResId());
		User.fling(phone, screen, -200);
		User.fling(phone, screen, -200);
		assertEquals(R.drawable.main_guide_3, shadowOf(page.getBackground()).getCreatedFromResId());
		User.tapAt(phone, screen, 100);
		phone.top(MainActivity.class);

		phone.start(new Intent(phone.app, GuideActivity.class));
		phone.pressBack();
		assertEquals(MainActivity.class, phone.top().getClass());
	}
}


