/*
 * Robolectric test of the intruder photo flow. With capture turned on and a front camera
 * registered through shadows, each wrong password typed on CalcActivity makes its camera take a
 * photo. The photo is saved as a file plus a CaptureInfoDB row. CaptureRecordActivity then lists
 * the rows newest first. The test opens one in GestureImagePagerActivity, deletes one, and clears
 * the rest, checking the title count, the table and the files after each step.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.activity.CalcActivity;
import com.daldaria.beifen.activity.CaptureRecordActivity;
import com.daldaria.beifen.activity.GestureImagePagerActivity;
import com.daldaria.beifen.data.CaptureInfoDB;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** A wrong password photographs the intruder; the capture records screen. */
public class IntruderCaptureJobTest extends AppTestBase {

    @Test
    public void wrongPasswordTakesPhotoListedOpenedAndDeleted() throws Exception {
        signIn();
        // The preference that turns the photo on wrong passwords on.
        prefs().edit().putBoolean("intent_is_capture", true).commit();
        // Without the camera feature and a camera info for id 0, no camera could be found to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        CalcActivity lock = Robolectric.buildActivity(CalcActivity.class).setup().get();
        // Each key is tapped by its view tag, then the autofocus callback fires, which yields one
        // photo for this wrong try.
        intrude(lock, "1111=");
        intrude(lock, "12+3="); // a calculation is no password try: no photo
        Thread.sleep(1000); // pictures are named by the second
        intrude(lock, "2222=");
        // Ordered by id, which is the order of insertion, so row 0 holds the first photo and row 1
        // the second.
        List<CaptureInfoDB> rows = LitePal.order("id").find(CaptureInfoDB.class);
        assertEquals(2, rows.size());
        // Distinct paths show that the one-second pause kept the second photo from taking the
        // first one's name.
        assertFalse(rows.get(0).getPath().equals(rows.get(1).getPath()));
        for (CaptureInfoDB row : rows) assertTrue(new File(row.getPath()).exists());

        CaptureRecordActivity records = Robolectric.buildActivity(CaptureRecordActivity.class).setup().get();
        TextView title = records.findViewById(R.id.toolbar_title);
        // The title shows the number of records in parentheses.
        assertEquals("入侵记录(2)", title.getText().toString());
        ListView list = records.findViewById(R.id.capture_record_list);
        assertEquals(rows.get(1).getName(), name(list, 0)); // newest first

        // Position 1 is the second row of a newest-first list of two: the older photo, rows[0].
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(GestureImagePagerActivity.class.getName(), open.getComponent().getClassName());
        // The pager receives only the tapped photo's path, not the whole list.
        assertArrayEquals(new String[]{rows.get(0).getPath()}, open.getStringArrayExtra("intent_images"));

        // Child 0 is the newest row, rows[1]. Its delete button asks for confirmation first.
        list.getChildAt(0).findViewById(R.id.del_item_btn).performClick();
        confirm();
        assertEquals("入侵记录(1)", title.getText().toString());
        // Deleting a record removes its file too. The older file is kept.
        assertFalse(new File(rows.get(1).getPath()).exists());
        assertTrue(new File(rows.get(0).getPath()).exists());
        assertEquals(1, LitePal.order("id").find(CaptureInfoDB.class).size());
        assertEquals(rows.get(0).getName(), name(list, 0));

        // The right toolbar text deletes all records after the same kind of confirmation.
        records.findViewById(R.id.toolbar_tv_right).performClick();
        confirm();
        // With no records left, the title loses its count.
        assertEquals("入侵记录", title.getText().toString());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, LitePal.order("id").find(CaptureInfoDB.class).size());
        assertFalse(new File(rows.get(0).getPath()).exists());
    }

    /** Types keys on the lock screen, then lets the front camera focus and shoot if it was opened. */
    private static void intrude(CalcActivity lock, String keys) {
        // Each character of keys is a view tag on the calculator, so "1111=" is five taps ending
        // in equals.
        for (int i = 0; i < keys.length(); i++) {
            lock.getWindow().getDecorView().findViewWithTag(keys.substring(i, i + 1)).performClick();
        }
        // Reads the lock's private photoCamera helper and its camera field. The camera is null
        // when that try did not open one.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(lock, "photoCamera"), "camera");
        // A camera was opened only for a password try. For "12+3=" no callback fires.
        if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
    }

    private static String name(ListView list, int position) {
        // Lays the rows out, so that getChildAt returns views without a real layout pass.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.list_item_text_name)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work, so the list and title have changed before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
