/*
 * Steps through three full-screen guide images, then opens MainActivity. Touches are forwarded to
 * a GestureDetector. A tap or a right-to-left fling moves forward a page, and a left-to-right
 * fling moves back; both go through setGuidePage. setGuidePage keeps the page at 1 or more and
 * leaves for MainActivity after page 3. Pressing back also opens MainActivity before finishing.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GuideActivity extends Activity implements OnGestureListener {
	private GestureDetector gestureScanner;
	/**
	 * Current guide page, 1 to 3; it reaches 4 only at the moment the activity leaves.
	 */
	private int nGuidePage = 1;
	private static final String TAG = "SensorGraph";
	/**
	 * Fling limits: at least 80 px horizontal travel, at most 250 px vertical drift, and
	 * horizontal speed above 150 px per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		// The detector sees only the touches that onTouchEvent forwards to it.
		gestureScanner = new GestureDetector(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

		finish();
	}

	private void setGuidePage(int nDelta) {
		// Going back from page 1 gives 0, which resets to 1 without changing the background. Going
		// forward from page 3 gives 4, which opens MainActivity.
		nGuidePage += nDelta;

		RelativeLayout dLayout;
		dLayout = (RelativeLayout) findViewById(R.id.guide_layout_id);

		switch (nGuidePage) {
		case 0:
			nGuidePage = 1;
			break;
		case 1:
			dLayout.setBackgroundResource(R.drawable.main_guide_1);
			break;
		case 2:
			dLayout.setBackgroundResource(R.drawable.main_guide_2);
			break;
		case 3:
			dLayout.setBackgroundResource(R.drawable.main_guide_3);
			break;
		case 4:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			finish();
			break;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		int nYPathDistance = (int) Math.abs(e1.getY() - e2.getY());
		// Signed, and positive when the finger moved left, e.g. x 400 to 250 gives 150, a forward
		// swipe.
		int nXPathDistance = (int) (e1.getX() - e2.getX());
		int nVelocityX = (int) Math.abs(velocityX);

		Log.d(TAG,
				String.format("onFling ==> S:(%.2f,%.2f), E:(%.2f,%.2f) V:(%.2f,%.2f), dY:%d, dX:%d",
						e1.getX(),e1.getY(),e2.getX(),e2.getY(),
						velocityX,velocityY,
						nYPathDistance,nXPathDistance));

		try {
			// Too much vertical drift is not a page swipe, e.g. y 100 to 400 gives 300, so the
			// fling is rejected.
			if (nYPathDistance > SWIPE_MAX_OFF_PATH) {
				Log.d(TAG, "onFling ==> NOT SWIPE (Y Fling)");
				return false;
			}

			// right to left swipe
			if (nXPathDistance > SWIPE_MIN_DISTANCE
					&& nVelocityX > SWIPE_THRESHOLD_VELOCITY) {
				Log.d(TAG, "onFling ==> SWIPE Left <<< Right");
				setGuidePage(1);

			} else if (-nXPathDistance > SWIPE_MIN_DISTANCE
					&& nVelocityX > SWIPE_THRESHOLD_VELOCITY) {
				Log.d(TAG, "onFling ==> SWIPE Left >>> Right");
				setGuidePage(-1);
			} else {
				Log.d(TAG, "SWIPE Ignored");
				return false;
			}

		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d("onTouchEvent", "TOUCH");
		return gestureScanner.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d("onDown", "DOWN");
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap advances exactly like a forward swipe.
		setGuidePage(1);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}
}
