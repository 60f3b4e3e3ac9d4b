/*
 * Provides a settings-screen preference that shows a custom title row, inflated from the
 * setting_title layout, with a home ImageButton. On each bind, the row's padding is removed and
 * the button gets a touch listener that swaps its pressed and normal images. It also gets a click
 * listener that calls the TitleCallback set through setTitleCallback, if any.
 */
package com.talvovex.carebell;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SettingTitle extends Preference {
	public static final String TAG = "Setting Title";
	TitleCallback mCallback;
	ImageButton home;
	
	public interface TitleCallback {
		public void onHomeButton();
	}
	
	public SettingTitle(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPreference();
	}
	
	public SettingTitle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPreference();
	}


	public SettingTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference();
	}


	public SettingTitle(Context context) {
		super(context);
		initPreference();		
	}

	
	private void initPreference() {
		
	}
	
	public void setTitleCallback(TitleCallback cb) {
		mCallback = cb;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		
		View v = inflater.inflate(R.layout.setting_title, parent, false);
		return v;
	}
		
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setPadding(0, 0, 0, 0);
		// The button is looked up again on every bind, so the touch listener always changes the
		// button of the view most recently bound.
		home = (ImageButton)view.findViewById(R.id.home);
		if(home == null)
			Log.w(TAG, "HOME IS STILL NULL. WHY............");
		else {
			Log.w(TAG, "HOME IS FOUND............");
			home.setOnTouchListener(mHomeTouch);
			home.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.w(TAG, "HOME CLICKED............");
					if(mCallback != null)
						mCallback.onHomeButton();
				}
			});
		}
	}
	
	/**
	 * Returns false so the event is not consumed and the click listener still fires. ACTION_UP and
	 * ACTION_CANCEL both restore the normal image, so the button does not stay in its pressed
	 * look.
	 */
	private View.OnTouchListener mHomeTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				home.setImageResource(R.drawable.home_btn_dn_jy);
				break;
			case MotionEvent.ACTION_UP:
				home.setImageResource(R.drawable.home_btn_jy);
				break;
			case MotionEvent.ACTION_CANCEL:
				home.setImageResource(R.drawable.home_btn_jy);
				break;
			}
			return false;
		}
	};
}
