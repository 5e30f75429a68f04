/*
 * Checks a typed phone number, stores it under "phone_num", and then either starts first-password
 * setup in CalcActivity or hands the number back to the caller.
 */
package com.daldaria.beifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.daldaria.beifen.R;
import com.hjq.toast.ToastUtils;

/**
 * Phone number entry. From AccountAndSafeActivity it gets "intent_phonenum" and returns the new
 * one with RESULT_OK; from StartActivity (intent_type 2) it leads on to setting the calculator
 * password. The number is kept under "phone_num".
 */
public class PhoneNumActivity extends BaseActivityForPrivacy {

    private EditText phoneEdit;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_num);
        // Any value other than 2, including the default 0, takes the path that returns the result.
        type = getIntent().getIntExtra("intent_type", 0);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.phonenum_title);
        phoneEdit = findViewById(R.id.phonenum_edit);
        phoneEdit.setText(getIntent().getStringExtra("intent_phonenum"));
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through onKeyDown, so it acts like the hardware back key.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        findViewById(R.id.phonenum_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                // An 11-digit mobile number starting with 1.
                if (!phone.matches("1\\d{10}")) {
                    ToastUtils.show(R.string.phonenum_invalid);
                    return;
                }
                // Stored before branching, so both paths leave the new number in the preferences.
                mPreferences.edit().putString("phone_num", phone).commit();
                if (type == 2) {
                    Intent intent = new Intent(mContext, CalcActivity.class);
                    // Type 0 makes CalcActivity set the first calculator password.
                    intent.putExtra("intent_type", 0);
                    startActivity(intent);
                } else {
                    Intent data = new Intent();
                    data.putExtra("intent_phonenum", phone);
                    setResult(RESULT_OK, data);
                }
                // This screen closes on both paths.
                finish();
            }
        });
    }
}
