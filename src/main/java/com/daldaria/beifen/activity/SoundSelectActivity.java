/*
 * Lets the user choose a key-click sound (none, or one of seven options) and toggle vibration,
 * saving soundType and is_vibrate in the "pre_calc" preferences file. onCreate reads both values,
 * binds the views, draws the check icons, registers click handlers and then loads six sound
 * samples into a single-stream SoundPool. Tapping a sound row previews it through playSound,
 * repaints the checks, commits the new type and sets RESULT_OK. The vibrate row flips the flag,
 * vibrates once and commits the flag, and onDestroy releases the pool.
 */
package com.daldaria.beifen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daldaria.beifen.R;

import java.util.HashMap;
import java.util.Map;

public class SoundSelectActivity extends BaseActivityForPrivacy {

    private SharedPreferences prefs;
    /**
     * 0 means no sound and 1 to 7 map to the option rows; playSound also reads this value to
     * choose the playback rate, so the handlers set it before previewing.
     */
    private int soundType = 0;
    /**
     * Mirrors is_vibrate; the vibrate row flips it, and it is shown as an ok or a cancel icon.
     */
    private boolean vibrateEnabled;
    private SoundPool soundPool;
    /**
     * Maps a raw resource ID to the sample ID that SoundPool.load returned for it, so playSound
     * can look samples up by resource ID.
     */
    private Map<Integer, Integer> soundIds;
    /**
     * Stream ID of the last preview, stopped before the next one starts so that previews don't
     * overlap; it is 0 until something has played.
     */
    private int currentStreamId;
    private ImageView soundCheck0;
    private ImageView soundCheck1;
    private ImageView soundCheck2;
    private ImageView soundCheck3;
    private ImageView soundCheck4;
    private ImageView soundCheck5;
    private ImageView soundCheck6;
    private ImageView soundCheck7;
    private ImageView vibrateCheck;
    private RelativeLayout soundNoneLayout;
    private RelativeLayout soundOption1Layout;
    private RelativeLayout soundOption2Layout;
    private RelativeLayout soundOption3Layout;
    private RelativeLayout soundOption4Layout;
    private RelativeLayout soundOption5Layout;
    private RelativeLayout soundOption6Layout;
    private RelativeLayout soundOption7Layout;
    private RelativeLayout vibrateLayout;

    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.settings_click_sound);
        soundNoneLayout = findViewById(R.id.rl_none);
        soundOption1Layout = findViewById(R.id.rl_sound1);
        soundOption2Layout = findViewById(R.id.rl_sound2);
        soundOption3Layout = findViewById(R.id.rl_sound3);
        soundOption4Layout = findViewById(R.id.rl_sound4);
        soundOption5Layout = findViewById(R.id.rl_sound5);
        soundOption6Layout = findViewById(R.id.rl_sound6);
        soundOption7Layout = findViewById(R.id.rl_sound7);
        vibrateLayout = findViewById(R.id.rl_vibrate);
        soundCheck0 = findViewById(R.id.tv_none);
        soundCheck1 = findViewById(R.id.tv_sound1);
        soundCheck2 = findViewById(R.id.tv_sound2);
        soundCheck3 = findViewById(R.id.tv_sound3);
        soundCheck4 = findViewById(R.id.tv_sound4);
        soundCheck5 = findViewById(R.id.tv_sound5);
        soundCheck6 = findViewById(R.id.tv_sound6);
        soundCheck7 = findViewById(R.id.tv_sound7);
        vibrateCheck = findViewById(R.id.tv_vibrate);
    }

    /**
     * Creates the pool with one stream on the system stream type and source quality 100, then
     * queues each of the six raw samples with priority 1. SoundPool.load works asynchronously, so
     * a sample may not be playable the moment this method returns.
     */
    private void loadSounds() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        soundIds = new HashMap<>();
        soundPool = new SoundPool(0x1, AudioManager.STREAM_SYSTEM, 0x64);

        soundIds.put(R.raw.xbmc_quick, soundPool.load(this, R.raw.xbmc_quick, 0x1));
        soundIds.put(R.raw.tiny_button_push, soundPool.load(this, R.raw.tiny_button_push, 0x1));
        soundIds.put(R.raw.p_ffft, soundPool.load(this, R.raw.p_ffft, 0x1));
        soundIds.put(R.raw.calculator1, soundPool.load(this, R.raw.calculator1, 0x1));
        soundIds.put(R.raw.tap1, soundPool.load(this, R.raw.tap1, 0x1));
        soundIds.put(R.raw.click5, soundPool.load(this, R.raw.click5, 0x1));
    }

    /**
     * Releases the pool's resources; the null check covers a destroy that happens before
     * loadSounds has created the pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPool != null) soundPool.release();
    }

    /**
     * Shows icon_ok when vibration is on and icon_cancel when it is off.
     */
    private void updateVibrateCheck() {
        if (vibrateEnabled) {
            vibrateCheck.setImageResource(R.drawable.icon_ok);
        } else {
            vibrateCheck.setImageResource(R.drawable.icon_cancel);
        }
    }

    /**
     * Marks only the row that matches soundType as selected and the other seven as unselected; a
     * value outside 0 to 7 changes no icon.
     */
    private void updateSoundChecks () {
        if (soundType == 0) {
            soundCheck0.setImageResource(R.drawable.icon_check_selected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 1) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_selected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 2) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_selected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 3) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_selected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 4) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_selected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 5) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_selected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 6) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_selected);
            soundCheck7.setImageResource(R.drawable.icon_check_unselected);
        } else if (soundType == 7) {
            soundCheck0.setImageResource(R.drawable.icon_check_unselected);
            soundCheck1.setImageResource(R.drawable.icon_check_unselected);
            soundCheck2.setImageResource(R.drawable.icon_check_unselected);
            soundCheck3.setImageResource(R.drawable.icon_check_unselected);
            soundCheck4.setImageResource(R.drawable.icon_check_unselected);
            soundCheck5.setImageResource(R.drawable.icon_check_unselected);
            soundCheck6.setImageResource(R.drawable.icon_check_unselected);
            soundCheck7.setImageResource(R.drawable.icon_check_selected);
        }
    }

    /**
     * Vibrates once for 100 ms, since Vibrator.vibrate(long) takes milliseconds; this runs on
     * every toggle, whether vibration was just turned on or off.
     */
    private void vibrateDevice() {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        v.vibrate(0x64);
    }

    /**
     * Registers all click handlers, so it must follow findById, whose fields they use. onCreate
     * loads the samples afterwards, and clicks are dispatched on the main thread only after
     * onCreate has returned.
     */
    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        soundNoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The none option plays no preview; it only records type 0.
                soundType = 0;
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                // Unlike the skin screen, these handlers have no early return, so re-tapping the
                // current option still commits and reports RESULT_OK.
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // soundType is assigned before playSound because playSound reads it to choose the
                // rate.
                soundType = 1;
                playSound(R.raw.xbmc_quick);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundType = 2;
                playSound(R.raw.tiny_button_push);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundType = 3;
                playSound(R.raw.p_ffft);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 4 previews the same sample as type 3, but because soundType is already 4,
                // playSound plays it at 1.5 times the speed.
                soundType = 4;
                playSound(R.raw.p_ffft);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundType = 5;
                playSound(R.raw.calculator1);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundType = 6;
                playSound(R.raw.tap1);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundType = 7;
                playSound(R.raw.click5);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        soundOption7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundType = 7;
                playSound(R.raw.click5);
                updateSoundChecks();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(Activity.RESULT_OK);
            }
        });
        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the icon is redrawn and the new value is committed,
                // so the icon and the stored value match.
                vibrateEnabled = !vibrateEnabled;
                vibrateDevice();
                updateVibrateCheck();
                prefs.edit().putBoolean("is_vibrate", vibrateEnabled).commit();
                setResult(Activity.RESULT_OK);
            }
        });
    }

    /**
     * Previews one sample, ignoring resource ID 0 and any ID not in soundIds. It stops the
     * previous stream, then plays at full left and right volume, priority 0 and no loop. The rate
     * is 1.0 except when soundType is 4, which gives 1.5; for example, option 4 plays p_ffft at
     * 1.5, while option 3 plays the same sample at 1.0.
     */
    protected void playSound(int resid) {
        if(resid == 0)
            return;

        // get returns null for a resource that loadSounds never put in the map, so such a call
        // plays nothing.
        if (soundIds.get(resid) != null) {
            // Stopping the earlier stream first keeps rapid taps from stacking previews; the pool
            // also allows only one stream at a time.
            soundPool.stop(currentStreamId);
            float speed = 1f;
            if (soundType == 4) {
                speed = 1.5f;
            }
            // play returns the new stream ID, which is kept so the next preview can stop it.
            currentStreamId = soundPool.play(soundIds.get(resid), 1f, 1f, 0, 0, speed);
        }

    }

    /**
     * Order matters: content view, then preferences, then the saved values, so that findById and
     * the update methods find both the views and the state they paint.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sound_select);
        prefs = this.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        // With no saved value, option 1 is shown as selected, but nothing is written until a row
        // is tapped.
        soundType = prefs.getInt("soundType", 1);
        // Vibration defaults to off when is_vibrate has never been saved.
        vibrateEnabled = prefs.getBoolean("is_vibrate",false);
        findById();
        updateSoundChecks();
        onClickListener();
        loadSounds();
        updateVibrateCheck();
    }
}
