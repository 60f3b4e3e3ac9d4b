package com.talvovex.carebell;

import android.os.Bundle;
import android.widget.TextView;

/**
 * App restart confirmation dialog: SensorInitActivity's dialog with its own question. OK returns
 * RESULT_OK; cancel leaves RESULT_CANCELED.
 */
public class RestartActivity extends SensorInitActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.dialog_message)).setText("앱을 다시 시작하시겠습니까?");
	}
}
