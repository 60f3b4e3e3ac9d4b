package com.talvovex.carebell;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Delete confirmation dialog: SensorInitActivity's dialog with its own question. OK returns
 * RESULT_OK; cancel leaves RESULT_CANCELED.
 */
public class SensorDeleteActivity extends SensorInitActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.dialog_message)).setText("정말로 삭제 하시겠습니까?");
	}
}
