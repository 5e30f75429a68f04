/*
 * Drives the main tab screen through its add menu to take one picture and two recordings, then
 * checks the upload rows that each leaves in LitePal. The cameraMenu helper opens the popups in
 * order. The test takes the intent the screen started from its shadow, either writes the camera's
 * output itself or runs the recorder screen, and then hands the result back with receiveResult.
 * The steps share the signed-in user, the "is_open_shoot" preference and the static
 * BaseActivity.mIsPausePrivate flag.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.daldaria.beifen.activity.BaseActivity;
import com.daldaria.beifen.activity.MainTabActivity;
import com.daldaria.beifen.activity.RecorderVideoActivity;
import com.daldaria.beifen.data.LoadInfoForDB;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * From the add menu's camera entry, a picture (request 111) and two recordings (request
 * 112) are each queued once; recordings are named from the "video_name_num" counter.
 */
public class CameraJobTest extends AppTestBase {

    @Test
    public void capturedPictureAndRecordingsAreQueuedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn();
        // commit() writes synchronously, so the preference is stored before MainTabActivity is
        // built on the next lines.
        prefs().edit().putBoolean("is_open_shoot", true).commit();
        // Robolectric grants the camera and audio permissions, declares the camera feature and
        // registers camera 0 as back-facing, so code that checks for a camera finds one.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();

        cameraMenu(main, R.id.lay_capture_picture);
        // This takes the request that the picture entry started; its EXTRA_OUTPUT Uri is where the
        // app expects the image.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera app runs, so the test writes a 40×30 JPEG at quality 90 to that Uri itself;
        // the row's size is later checked to be above zero.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(BaseActivity.mIsPausePrivate); // no re-lock while the camera is in front
        // The data intent is null because the image already sits at the output Uri.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Idling 500 ms lets delayed main-thread posts run before the flag and the row are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(BaseActivity.mIsPausePrivate);
        // loadtype 1 with pictype 0 selects the picture row; pictype 1 selects the videos further
        // down.
        LoadInfoForDB picture = LitePal.where("loadtype = ? and pictype = ?", "1", "0").findFirst(LoadInfoForDB.class);
        assertEquals("1.jpg", picture.getFileName());
        assertEquals(1, picture.getStatus());
        assertTrue(picture.getSize() > 0);
        assertTrue(main.findViewById(R.id.lay_tab_upload).isSelected());

        // Each round opens the video entry, builds RecorderVideoActivity from the started intent,
        // clicks record twice to start and stop, and returns the recorder's own result code and
        // intent to the main screen.
        for (int i = 0; i < 2; i++) {
            cameraMenu(main, R.id.lay_capture_video);
            ShadowActivity.IntentForResult record = shadowOf(main).getNextStartedActivityForResult();
            RecorderVideoActivity recorder = Robolectric.buildActivity(RecorderVideoActivity.class, record.intent).setup().get();
            TextView button = recorder.findViewById(R.id.recorder_record);
            button.performClick();
            // The first click turns the button into its stop label; the second click finishes the
            // screen.
            assertEquals("停止录像", button.getText().toString());
            button.performClick();
            assertTrue(recorder.isFinishing());
            shadowOf(main).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        }
        // Ordering by id keeps insertion order, so the "video_name_num" counter shows as 1.mp4 and
        // then 2.mp4.
        List<LoadInfoForDB> videos = LitePal.where("loadtype = ? and pictype = ?", "1", "1").order("id").find(LoadInfoForDB.class);
        assertEquals(2, videos.size());
        assertEquals("1.mp4", videos.get(0).getFileName());
        assertEquals("2.mp4", videos.get(1).getFileName());
        assertEquals(1, videos.get(1).getStatus());
        assertTrue(videos.get(1).getFilePath().endsWith(".mp4"));
    }

    /** The add menu's camera entry, then the given item of the camera menu. */
    private static void cameraMenu(MainTabActivity main, int item) {
        // The three clicks must run in order: each lookup reads the latest popup, so the second
        // one finds the camera submenu that the first click opened.
        main.findViewById(R.id.lay_toolbar_addImage).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lay_add_capture).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
    }
}
