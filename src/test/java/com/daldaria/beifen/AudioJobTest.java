/*
 * Drives the recording screen through two recordings with Robolectric's media-player and service
 * shadows. The first clip is played, sought, paused and deleted; the second is named and saved
 * while playing. The media info provider makes every clip last 80 s. record() starts RecordService
 * by hand, reads the recorder's output path from CameraHelper by reflection, and writes three
 * bytes there. After saving, the test expects the screen to finish, the player to be released, one
 * queued row for the second clip and UploadService to be started.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldaria.beifen.activity.RecordSoundActivity;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.RecordService;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.CameraHelper;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Record, play back, seek, delete, then record again, name the clip and queue it. */
public class AudioJobTest extends AppTestBase {

    /**
     * The screen under test, shared by the click and text helpers and by record().
     */
    private Activity activity;

    @Test
    public void recordPlaySeekDeleteNameAndQueue() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every recorded clip plays for 80 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(80000, 0));
        activity = Robolectric.buildActivity(RecordSoundActivity.class,
                new Intent(app, RecordSoundActivity.class)).setup().get();
        assertEquals("点击开始录音", text(R.id.tv_status_record_audio));

        File first = record();
        assertEquals("01:20", text(R.id.tv_duration_record_audio));
        assertEquals("播放结束", text(R.id.tv_status_record_audio));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_playback_record_audio).getVisibility());

        click(R.id.iv_toggle_record_audio); // play
        // Idling 2.5 s of main-looper time advances the shadow player, and the labels show whole
        // seconds, so the position reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("播放中…", text(R.id.tv_status_record_audio));
        assertEquals("00:02", text(R.id.tv_position_record_audio));
        SeekBar seekBar = activity.findViewById(R.id.sb_progress_record_audio);
        assertEquals(2, seekBar.getProgress());
        // Progress 25 lands at 00:20, 25 percent of the 80 s clip; the earlier progress of 2 fits
        // the same scale, 2 s being 2.5 percent.
        seekBar.setProgress(25);
        // setProgress does not fire onStopTrackingTouch, so the test calls it by hand as a
        // finished drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("00:20", text(R.id.tv_position_record_audio));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Another 1.5 s of playback moves 20 s to 21.5 s, shown in whole seconds as 00:21.
        assertEquals("00:21", text(R.id.tv_position_record_audio));
        click(R.id.iv_toggle_record_audio); // pause
        assertEquals("已暂停播放", text(R.id.tv_status_record_audio));

        // Deleting removes the first file and puts the screen back in its record state with the
        // rename action hidden.
        click(R.id.tv_delete_record_audio);
        assertFalse(first.exists());
        assertEquals("点击开始录音", text(R.id.tv_status_record_audio));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_record_record_audio).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_rename_record_audio).getVisibility());

        File second = record();
        // Playback is still running when the clip is named and saved, so saving must also stop the
        // player.
        click(R.id.iv_toggle_record_audio); // play, then name and save while it plays
        click(R.id.tv_rename_record_audio);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.et_name_add);
        // The first default name ends in 1, and after saving the counter audio_name_num must also
        // be 1.
        assertEquals("录音1", name.getText().toString());
        dialog.findViewById(R.id.tv_confirm_add).performClick();

        assertTrue(activity.isFinishing());
        // mediaPlayer is private, so reflection reads it to check the player reached END, the
        // state a released MediaPlayer is in.
        Field player = RecordSoundActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(activity)).getState());
        assertTrue(second.exists());
        // Only one row with loadtype 1 may exist: the saved clip, not the deleted one.
        List<LoadInfoForDB> rows = LitePal.where("loadtype = ?", "1").find(LoadInfoForDB.class);
        assertEquals(1, rows.size());
        LoadInfoForDB row = rows.get(0);
        assertEquals("录音1.mp3", row.getFileName());
        assertEquals(second.getPath(), row.getFilePath());
        assertEquals(2, row.getPicType());
        assertEquals(1, row.getStatus());
        assertEquals(80000, row.getDuration());
        // The size is the three bytes record() wrote into the clip's file.
        assertEquals(3, row.getSize());
        assertEquals(1, prefs().getInt("audio_name_num", 0));
        assertEquals(UploadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Taps record, lets RecordService start the recorder, writes what the microphone would, taps stop. */
    private File record() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        click(R.id.iv_toggle_record_audio);
        assertEquals("录音中…", text(R.id.tv_status_record_audio));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so RecordService is built and
        // its command run here to start the recorder.
        Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        // filePath is private to CameraHelper's singleton and is read by reflection to learn where
        // the recorder writes.
        Field path = CameraHelper.class.getDeclaredField("filePath");
        path.setAccessible(true);
        File file = new File((String) path.get(CameraHelper.getInstance()));
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Advances the main looper 300 ms while recording, so callbacks posted during recording
        // run before the second tap stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(R.id.iv_toggle_record_audio);
        return file;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs what the click posted to the main thread before the test
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
