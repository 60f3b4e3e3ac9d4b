/*
 * Shows a centered dialog for editing a sensor's name. The current name arrives in the sensor_name
 * extra and pre-fills the text field. On OK, the edited text goes back under the same sensor_name
 * key with RESULT_OK. Cancel sets no result, so the caller gets RESULT_CANCELED and no name.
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
import android.widget.EditText;

public class SensorRenameActivity extends Activity {
	/**
	 * Kept as a field so the OK listener can read the edited text after onCreate returns.
	 */
	private EditText sensor_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set content view
		setContentView(R.layout.dialog_rename_new);

		// Get screen
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// Set dialog parameters
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = (int) (displayRectangle.width() * 0.9f);

		sensor_name = (EditText) findViewById(R.id.editTextDialogUserInput);

		Intent intent = getIntent();
		String old_name = intent.getStringExtra("sensor_name");

		sensor_name.setText(old_name);

		Button btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is returned exactly as typed, with no trimming or empty check, so an empty
				// name reaches the caller.
				String str_name = sensor_name.getText().toString();

				Bundle bundle = new Bundle();
				bundle.putString("sensor_name", str_name);

				Intent intent = new Intent();
				intent.putExtras(bundle);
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
