/*
 * Shows a centered confirmation dialog 90% of the visible frame wide. Only the finish button sets
 * RESULT_OK; the close and cancel buttons finish without a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

public class FinishActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because requesting a window feature after content is
		// added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_finish_app);

		Rect displayRectangle = new Rect();
		Window window = this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.gravity = Gravity.CENTER;
		params.width = (int) (displayRectangle.width() * 0.9f);

		ImageButton xButton = (ImageButton) findViewById(R.id.xclose);
		xButton.setOnClickListener(new OnClickListener() {
			public void onClick(View xImageButton) {
				finish();
			}
		});

		Button finishButton = (Button) findViewById(R.id.btn_finish);
		finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No data intent is attached, so the result code alone carries the choice.
				setResult(RESULT_OK, null);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without setResult reports RESULT_CANCELED, the same as the X button.
				finish();
			}
		});
	}
}
