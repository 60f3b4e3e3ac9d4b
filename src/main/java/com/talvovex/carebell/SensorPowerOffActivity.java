/*
 * Shows a centered confirmation dialog from the dialog_sensor_power_off layout and reports the
 * choice to its caller. Confirm returns RESULT_OK. Cancel finishes without setting a result, so
 * the caller sees RESULT_CANCELED.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class SensorPowerOffActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Request no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set content view
		setContentView(R.layout.dialog_sensor_power_off);

		// Get screen
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// Set dialog parameters
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		// Width is 90% of the visible frame, truncated; for example, 720 px gives 648 px.
		params.width = (int) (displayRectangle.width() * 0.9f);

		// The confirm button uses the btn_restart id, so this layout must define a button with
		// that id.
		Button btnOK = (Button) findViewById(R.id.btn_restart);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
