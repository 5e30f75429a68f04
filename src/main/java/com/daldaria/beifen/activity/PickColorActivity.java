/*
 * Lets the user mix an opaque colour on three sliders with a live preview and, on OK, saves it
 * under "skinCustomColor" for the caller to read.
 */
package com.daldaria.beifen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.daldaria.beifen.R;

/**
 * Custom skin colour from red, green and blue sliders. OK stores it as "skinCustomColor" and
 * returns RESULT_OK to SkinSelectActivity (request 110), which reads it from the preferences.
 */
public class PickColorActivity extends BaseActivityForPrivacy {

    private SeekBar redBar, greenBar, blueBar;
    private View preview;

    /**
     * Color.rgb fixes alpha at full, so the colour is always opaque.
     */
    private int pickedColor() {
        return Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_color);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.pickcolor_title);
        preview = findViewById(R.id.pickcolor_preview);
        redBar = findViewById(R.id.pickcolor_red);
        greenBar = findViewById(R.id.pickcolor_green);
        blueBar = findViewById(R.id.pickcolor_blue);

        // Starts from the stored colour; -1 (none stored) starts from white.
        int color = mPreferences.getInt("skinCustomColor", -1);
        redBar.setProgress(Color.red(color));
        greenBar.setProgress(Color.green(color));
        blueBar.setProgress(Color.blue(color));
        // The preview is painted directly here because the listeners are attached only below, so
        // the setProgress calls above repaint nothing.
        preview.setBackgroundColor(color);

        // One listener serves all three bars and rebuilds the colour from every bar, so moving any
        // slider repaints the preview with the current mix.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when progress is changed from code, not only when the user drags.
                preview.setBackgroundColor(pickedColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        redBar.setOnSeekBarChangeListener(listener);
        greenBar.setOnSeekBarChangeListener(listener);
        blueBar.setOnSeekBarChangeListener(listener);

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back stores nothing, so the previous colour stays and the caller gets no
                // RESULT_OK.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        findViewById(R.id.pickcolor_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Committed before setResult, since the caller reads the colour from the
                // preferences rather than from the result.
                mPreferences.edit().putInt("skinCustomColor", pickedColor()).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
