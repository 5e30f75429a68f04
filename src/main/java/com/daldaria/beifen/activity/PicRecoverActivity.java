/*
 * Shows recovery instructions for photos or for items, chosen by intent_type, and sends the user
 * to the feedback form to ask for the recovery.
 */
package com.daldaria.beifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.daldaria.beifen.R;

/**
 * Recovery help from SettingActivity's popup: intent_type 0 for deleted photos, 1 for deleted
 * items. It says what to do and opens the feedback form, where the request is sent.
 */
public class PicRecoverActivity extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_recover);
        // 0 selects the photo texts; any other value gives the item texts for both the title and
        // the body.
        int type = getIntent().getIntExtra("intent_type", 0);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(type == 0 ? R.string.recover_title_pic : R.string.recover_title_item);
        ((TextView) findViewById(R.id.recover_text)).setText(type == 0 ? R.string.recover_text_pic : R.string.recover_text_item);
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through onKeyDown, acting as the hardware back key.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        findViewById(R.id.recover_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays open beneath the feedback form.
                startActivity(new Intent(mContext, AdviceActivity.class));
            }
        });
    }
}
