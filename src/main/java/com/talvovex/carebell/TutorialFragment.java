/*
 * Renders one tutorial page, chosen by the index the host adapter stores under "key". Indices 0
 * and 1 only set an image. Index 2 also reveals a bottom row whose TextView acts as a checkbox,
 * toggling its selected state and the static mIsNotReadAgainCheck flag that TutorialActivity reads
 * when the tutorial ends. Any other index, such as 3, leaves the views as they were inflated.
 */
package com.talvovex.carebell;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovex.carebell.tch.MDEBUG;

public class TutorialFragment extends Fragment implements View.OnClickListener {

	View rootView;
	private int pos;
	
	private ImageView ivTutorial;

	/**
	 * Static so TutorialActivity can read it when leaving. Building page 2's view, whose checkbox
	 * starts unticked, resets it to false.
	 */
	public static boolean mIsNotReadAgainCheck = false;

	private RelativeLayout rlNotReadAgainBottom;
	// 체크박스
	private TextView tvNotReadAgainCheckBox;

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
		// The adapter sets the arguments before the view is built, and the value is the page
		// position.
		int num = getArguments().getInt("key");
		pos = num;

		ivTutorial = (ImageView) rootView.findViewById(R.id.tutorialview);
		ivTutorial.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		rlNotReadAgainBottom = (RelativeLayout) rootView.findViewById(R.id.rlNotReadAgainBottom);
		tvNotReadAgainCheckBox = (TextView) rootView.findViewById(R.id.tvNotReadAgainCheckBox);
		// 기본값 : 체크 해제

		if (num == 2)
			mIsNotReadAgainCheck = false;

		switch (num) {

			case 0:
				// first
				ivTutorial.setImageDrawable(getResources().getDrawable(R.drawable.main_guide_1));
				break;
			case 1:
				// second
				ivTutorial.setImageDrawable(getResources().getDrawable(R.drawable.main_guide_2));
				break;
			case 2:
				// third
				rlNotReadAgainBottom.setVisibility(View.VISIBLE);
				// The listener is attached only for page 2, so the checkbox responds only there.
				tvNotReadAgainCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The view's selected state is the source of the toggle: an unselected
						// view yields true, which is written back as selected, and a second tap
						// yields false.
						mIsNotReadAgainCheck = !tvNotReadAgainCheckBox.isSelected();
						tvNotReadAgainCheckBox.setSelected(mIsNotReadAgainCheck);
						MDEBUG.debug("!!!!!! mIsNotReadAgainCheck : " + mIsNotReadAgainCheck);
					}
				});

				ivTutorial.setImageDrawable(getResources().getDrawable(R.drawable.main_guide_3));
				break;
			default:
				break;
		}

		return rootView;
	}

}
