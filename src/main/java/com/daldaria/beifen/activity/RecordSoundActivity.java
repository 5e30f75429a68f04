/*
 * Records an audio clip and plays it back, or plays an existing file at once, then can queue the
 * recording for upload. The intent extra "intent_record_type" picks the mode: 0 opens in state 0
 * ready to record, and 1 prepares and plays "intent_path" right away. Recording runs through
 * RecordService and the shared CameraHelper, whose listener (set again in each onResume) reports
 * elapsed time and, on finish, the file path that AudioPlayer then prepares. The int field state
 * ties the toggle button, player callbacks and recorder callbacks together. Confirming a name
 * saves a LoadInfoForDB row, starts UploadService and finishes; leaving with back in mode 0
 * instead cancels the recording and deletes the file.
 */
package com.daldaria.beifen.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.RecordService;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.AudioPlayer;
import com.daldaria.beifen.util.CameraHelper;
import com.daldaria.beifen.util.AppUtils;
import com.hjq.toast.ToastUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.Date;
import java.util.List;

public class RecordSoundActivity extends BaseActivityForPrivacy {

    private ImageView backButton, recordToggleButton;
    private LinearLayout recordLayout, playbackLayout;
    private TextView timeText, statusText, positionText, durationText, deleteButton, renameButton;
    private SeekBar seekBar;
    /**
     * 0 means record mode and 1 means playback-only mode; onCreate reads it from the intent before
     * findById branches on it.
     */
    private int recordType;
    /**
     * In mode 0, filePath stays null until onFinish supplies the recorded path; recordName stays
     * empty until the rename button fills in a default name.
     */
    private String filePath, recordName = "";
    private CameraHelper recorder;
    private AudioPlayer player;
    /**
     * Holds the MediaPlayer returned by the latest player.prepare call and is replaced on each
     * prepare; it supplies the duration for the seek bar math and takes seekTo calls.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Milliseconds from MediaPlayer.getDuration, set only in onFinish; in mode 1 it stays 0.
     */
    private int duration;
    private AlertDialog nameDialog;

    private int state = 0; // 0:录音前   1:录音中   2:录音后   3:播放中   4:播放暂停

    private void showNameDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_name, null);
        builder.setView(layout);
        builder.setCancelable(false);
        final TextView titleText = (TextView) layout.findViewById(R.id.tv_title_add);
        final EditText nameEdit = (EditText) layout.findViewById(R.id.et_name_add);
        final TextView cancelText = (TextView) layout.findViewById(R.id.tv_cancel_add);
        final TextView confirmText = (TextView) layout.findViewById(R.id.tv_confirm_add);
        // The watcher is added before setText below, so the prefilled default name fires
        // afterTextChanged and enables confirm at once.
        confirmText.setEnabled(false);
        confirmText.setTextColor(getResources().getColor(R.color.font_dis));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps confirm disabled for whitespace-only input, but the confirm
                // handler reads the untrimmed text, so surrounding spaces are kept in the saved
                // name.
                String name = s.toString().trim();
                if (TextUtils.isEmpty(name)) {
                    confirmText.setEnabled(false);
                    confirmText.setTextColor(getResources().getColor(R.color.font_dis));
                } else {
                    confirmText.setEnabled(true);
                    confirmText.setTextColor(getResources().getColor(R.color.font_black));
                }
            }
        });
        nameEdit.setText(recordName);
        nameEdit.setSelection(nameEdit.length());
        titleText.setText(R.string.upload_sound_rename);
        nameEdit.setHint(R.string.upload_sound_input_name);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameDialog.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(R.string.pls_input_name);
                    return;
                }
                // The counter moves on only when the user keeps the suggested name: with a stored
                // count of 2 the default name uses 3, accepting it stores 3, and the next default
                // uses 4.
                if (name.equals(recordName)) {
                    int currentNum = mPreferences.getInt("audio_name_num", 0);
                    // commit writes synchronously, so the new count is stored before the activity
                    // finishes a few lines later.
                    mPreferences.edit().putInt("audio_name_num", currentNum + 1).commit();
                }
                recordName = name;
                LoadInfoForDB loadInfoAudio = new LoadInfoForDB();
                loadInfoAudio.setFileName(recordName + ".mp3");
                loadInfoAudio.setFolderID(0);
                loadInfoAudio.setFilePath(filePath);
                loadInfoAudio.setLoadType(1);
                loadInfoAudio.setPicType(2);
                loadInfoAudio.setStatus(1);
                // The size is read from disk at this point, so the recording file must still
                // exist; duration is the millisecond value captured in onFinish.
                loadInfoAudio.setSize(new File(filePath).length());
                loadInfoAudio.setDuration(duration);
                loadInfoAudio.setCreateTime(new Date().getTime());
                loadInfoAudio.setIsMustDelLocalPath(true);
                // Each upload token falls back to an empty string when no value is stored in
                // preferences.
                loadInfoAudio.setUpTokenPic(mPreferences.getString(Constants.uptokenPicKey, ""));
                loadInfoAudio.setUpTokenVideo(mPreferences.getString(Constants.uptokenVideoKey, ""));
                loadInfoAudio.setUpTokenID(mPreferences.getString(Constants.uptokenIdKey, ""));
                // The row is persisted before UploadService starts and before the broadcast goes
                // out.
                loadInfoAudio.save();
                // The tab activity may not be alive, so the upload tab is switched only when an
                // instance exists.
                if (MainTabActivity.getInstance() != null) {
                    MainTabActivity.getInstance().showUploadTab();
                }
                Intent uploadService = new Intent(mContext, UploadService.class);
                AppUtils.startServiceCompat(mContext, uploadService);
                // LocalBroadcastManager delivers this action only to receivers registered through
                // it inside this app process.
                Intent broadcastIntent = new Intent("com.daldaria.beifen.load");
                broadcastIntent.putExtra("intent_broadcast", 0);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                nameDialog.dismiss();
                // Finishing here skips onKeyDown, so the recording file stays on disk for the
                // saved upload record; the playback is stopped and released here instead.
                player.stop();
                finish();
            }
        });
        // The cancel and confirm listeners read nameDialog when clicked, so it is assigned here
        // before the dialog is shown.
        nameDialog = builder.create();
        nameDialog.show();
        AppUtils.showKeyboard(nameEdit);
    }

    /**
     * Besides binding views, this gets the shared CameraHelper instance, creates the AudioPlayer,
     * and sets up the first screen for the mode.
     */
    private void findById() {
        backButton = (ImageView) findViewById(R.id.iv_back_record_audio);
        statusText = (TextView) findViewById(R.id.tv_status_record_audio);
        recordLayout = (LinearLayout) findViewById(R.id.ll_record_record_audio);
        playbackLayout = (LinearLayout) findViewById(R.id.ll_playback_record_audio);
        timeText = (TextView) findViewById(R.id.tv_time_record_audio);
        seekBar = (SeekBar) findViewById(R.id.sb_progress_record_audio);
        positionText = (TextView) findViewById(R.id.tv_position_record_audio);
        durationText = (TextView) findViewById(R.id.tv_duration_record_audio);
        deleteButton = (TextView) findViewById(R.id.tv_delete_record_audio);
        renameButton = (TextView) findViewById(R.id.tv_rename_record_audio);
        recordToggleButton = (ImageView) findViewById(R.id.iv_toggle_record_audio);
        recorder = CameraHelper.getInstance();
        player = new AudioPlayer();
        if (recordType == 0) {
            state = 0;
            statusText.setText(R.string.record_under_way);
            recordLayout.setVisibility(View.VISIBLE);
            playbackLayout.setVisibility(View.GONE);
            timeText.setText("00:00:00");
        } else if (recordType == 1) {
            state = 3;
            recordToggleButton.setImageResource(R.drawable.ic_toggle_pause);
            statusText.setText(R.string.playback_ing);
            recordLayout.setVisibility(View.GONE);
            playbackLayout.setVisibility(View.VISIBLE);
            // Playback-only mode starts in state 3, so the first toggle tap pauses. The duration
            // is converted from milliseconds to seconds for formatTime, e.g. 95000 ms gives 95.
            mediaPlayer = player.prepare(filePath);
            player.play();
            positionText.setText("00:00");
            durationText.setText(AppUtils.formatTime(mediaPlayer.getDuration() / 1000));
        }
    }

    /**
     * Wires the back, toggle, seek bar, delete and rename views and the AudioPlayer callbacks; it
     * runs after findById, so every view and the player already exist.
     */
    private void onClickListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic key-down has a repeat count of 0, so the back icon takes the same
                // cleanup path in onKeyDown as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        recordToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State cycle: 0 becomes 1 only inside onGranted, 1 becomes 2 in onFinish, 2
                // and 4 go to 3, and 3 goes to 4.
                if (state == 0) {
                    //录音
                    Acp acpManager = Acp.getInstance(mContext);
                    // State stays 0 while the permission request is pending, and onDenied does
                    // nothing, so a refusal leaves the screen ready for another try.
                    AcpOptions.Builder acpOptions = new AcpOptions.Builder();
                    acpOptions.setPermissions(Manifest.permission.RECORD_AUDIO);
                    acpOptions.setRationalMessage(mContext.getString(R.string.acp_record_audio_denied_message));
                    acpOptions.setDeniedMessage(mContext.getString(R.string.acp_record_audio_deniedHas_message));
                    acpManager.request(acpOptions.build(), new AcpListener() {
                        @Override
                        public void onGranted() {
                            state = 1;
                            // Recording runs through RecordService; the recorder's onFinish
                            // callback later hands over the finished file.
                            Intent recordService = new Intent(mContext, RecordService.class);
                            AppUtils.startServiceCompat(mContext, recordService);
                            statusText.setText(R.string.record_ing);
                            recordToggleButton.setImageResource(R.drawable.ic_toggle_record);
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                        }
                    });
                } else if (state == 1) {
                    //录音中
                    recorder.stopRecord();
                    // The recorder is stopped before the service. Because state is still 1 until
                    // onFinish arrives, a second tap in between repeats both calls.
                    Intent recordService = new Intent(mContext, RecordService.class);
                    stopService(recordService);
                } else if (state == 2) {
                    //播放
                    recordToggleButton.setImageResource(R.drawable.ic_toggle_pause);
                    statusText.setText(R.string.playback_ing);
                    state = 3;
                    player.play();
                } else if (state == 3) {
                    //播放中
                    recordToggleButton.setImageResource(R.drawable.ic_toggle_play);
                    statusText.setText(R.string.playback_pause);
                    state = 4;
                    player.pause();
                } else if (state == 4) {
                    //暂停
                    recordToggleButton.setImageResource(R.drawable.ic_toggle_pause);
                    statusText.setText(R.string.playback_ing);
                    state = 3;
                    player.play();
                }
            }
        });
        // Progress is treated as a percentage of the clip and is applied only when the thumb is
        // released.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = seekBar.getProgress();
                    // For example, progress 40 on a 95000 ms clip gives 40 * 95000 / 100 = 38000
                    // ms, which is shown as 38 seconds. If nothing has been prepared yet,
                    // mediaPlayer is null and the exception is caught and printed.
                    int playPosition = progress * mediaPlayer.getDuration() / 100;
                    positionText.setText(AppUtils.formatTime(playPosition / 1000));
                    mediaPlayer.seekTo(playPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });
        // Returns the screen to state 0 with the recording layout, discarding the current clip so
        // a new recording can start.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 0;
                player.stop();
                // filePath is cleared only when the file was found and deleted; otherwise the old
                // path remains.
                if (new File(filePath).exists()) {
                    new File(filePath).delete();
                    filePath = "";
                }
                duration = 0;
                playbackLayout.setVisibility(View.GONE);
                seekBar.setProgress(0);
                positionText.setText("00:00");
                durationText.setText("");
                recordToggleButton.setImageResource(R.drawable.ic_toggle_start);
                recordLayout.setVisibility(View.VISIBLE);
                timeText.setText("00:00:00");
                statusText.setText(R.string.record_under_way);
                deleteButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.GONE);
            }
        });
        // Builds a default name from the stored counter plus one (count 0 gives argument 1) and
        // opens the dialog prefilled with it.
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentNum = mPreferences.getInt("audio_name_num", 0);
                recordName = mContext.getResources().getString(R.string.audio_default_name_is,
                        currentNum + 1);
                showNameDialog();
            }
        });
        player.setOnAudioPlayListener(new AudioPlayer.AudioPlayListener() {
            @Override
            public void onComplete() {
                state = 2;
                // The same file is prepared again and mediaPlayer is replaced, so the next tap in
                // state 2 can play it again and the seek math uses the new player.
                mediaPlayer = player.prepare(filePath);
                recordToggleButton.setImageResource(R.drawable.ic_toggle_play);
                statusText.setText(R.string.playback_end);
                seekBar.setProgress(0);
                positionText.setText("00:00");
            }

            @Override
            public void onProgress(int position) {
                positionText.setText(AppUtils.formatTime(position / 1000));
                // Converts the millisecond position to a percentage, e.g. 47500 of 95000 ms gives
                // progress 50.
                seekBar.setProgress(position * 100 / mediaPlayer.getDuration());
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Runs from onResume, so the listener on the shared recorder is attached again each time the
     * activity returns to the foreground and callbacks update this activity's views.
     */
    private void registerStatusListener() {
        recorder.setOnAudioStatusUpdateListener(new CameraHelper.AudioRecordListener() {
            @Override
            public void onUpdate(double db, int time) {
                // time is in milliseconds. Whole seconds go to formatTime and hundredths are
                // appended with two digits, e.g. 1050 ms gives 1050 % 1000 / 10 = 5, written as
                // "05".
                String pre = AppUtils.formatTime(time / 1000);
                int hundredths = time % 1000 / 10;
                String timeString = pre + ":"
                        +(hundredths < 10 ? "0" + hundredths : hundredths+"");
                timeText.setText(timeString);
            }

            @Override
            public void onFinish(String path, int time) {//录音结束
                // The time argument is ignored; the duration instead comes from the freshly
                // prepared MediaPlayer, in milliseconds. State 2 makes the next toggle tap start
                // playback.
                state = 2;
                filePath = path;
                mediaPlayer = player.prepare(filePath);
                duration = mediaPlayer.getDuration();
                recordToggleButton.setImageResource(R.drawable.ic_toggle_play);
                statusText.setText(R.string.playback_end);
                timeText.setText("00:00:00");
                recordLayout.setVisibility(View.GONE);
                playbackLayout.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                positionText.setText("00:00");
                durationText.setText(AppUtils.formatTime(duration / 1000));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_audio);
        // Both extras are read before findById, which branches on recordType and in mode 1
        // prepares filePath at once.
        filePath = getIntent().getStringExtra("intent_path");
        recordType = getIntent().getIntExtra("intent_record_type", 0);

        findById();

        onClickListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled, and auto-repeats are ignored. Mode 0
        // cancels any recording and deletes the file when a path is set; mode 1 only stops
        // playback, leaving the file in place.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (recordType == 0) {
                recorder.cancelRecord();
                Intent recordService = new Intent(mContext, RecordService.class);
                stopService(recordService);
                player.stop();
                // TextUtils.isEmpty covers both the null path from a mode-0 start and the empty
                // path set by delete.
                if (!TextUtils.isEmpty(filePath)) {
                    try {
                        new File(filePath).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (recordType == 1) {
                player.stop();
            }
            finish();
        }
        // The superclass is still called for every key, including a back press that has already
        // called finish.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here rather than in onCreate makes sure the recorder's callbacks point at
        // this activity after any other screen has used the shared instance.
        registerStatusListener();
    }

}
