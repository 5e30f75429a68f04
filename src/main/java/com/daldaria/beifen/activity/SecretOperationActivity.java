/*
 * Shows a static page explaining the app's hidden operations, titled from R.string.secret_title,
 * with the toolbar's left arrow made visible as the way back.
 */
package com.daldaria.beifen.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.daldaria.beifen.R;

/**
 * SettingActivity's secret-operations row: tells how the hidden parts of the app are used.
 */
public class SecretOperationActivity extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_operation);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.secret_title);
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow sends a made-up Back key-down into onKeyDown, so it takes the same
                // path as pressing Back rather than calling finish directly.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }
}
