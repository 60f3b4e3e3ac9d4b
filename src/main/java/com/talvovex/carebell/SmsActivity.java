/*
 * Shows a centered phone-number dialog prefilled from the "phone_number" extra. OK returns the
 * typed text as "sms_number" with RESULT_OK. The close and cancel buttons finish without setting a
 * result, so the caller receives RESULT_CANCELED.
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
import android.widget.ImageButton;

public class SmsActivity extends Activity {
    private EditText phone_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate but before setContentView, which is the latest point at
        // which window features may be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_phone_number_new);

        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // Sizes the dialog to 90% of the visible display width; for example, a 1080-pixel frame
        // gives 972.
        params.width = (int) (r.width() * 0.9f);

        phone_number = (EditText) findViewById(R.id.phone_number);
        String number = getIntent().getStringExtra("phone_number");
        phone_number.setText(number);

        ((ImageButton)findViewById(R.id.xclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button)findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is returned exactly as typed, with no format check, so an empty field
                // yields an empty string.
                String sms_number = phone_number.getText().toString();
                Bundle info = new Bundle();
                info.putString("sms_number", sms_number);
                Intent result_data = new Intent();
                result_data.putExtras(info);
                SmsActivity.this.setResult(RESULT_OK, result_data);
                finish();
            }
        });

        ((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
