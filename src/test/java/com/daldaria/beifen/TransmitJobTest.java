/*
 * Seeds four transfer rows with LitePal, then checks the tab badge, how the transfer list renders
 * each row and what a tap on each does. Every row is 4 MB with progress 250, speed "1.00MB/s" and
 * a 65000 ms duration, so each label traces to fixed numbers. Taps are verified through the
 * services started on the application shadow, which is why its queue is drained of the tab host's
 * start first. A broadcast on the load action then makes the list and badge reload from the
 * database.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.activity.MainTabActivity;
import com.daldaria.beifen.activity.TransmitActivity;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.DownloadService;
import com.daldaria.beifen.service.UploadService;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The transfer list shows rows newest first with progress and speed; a tap pauses a running
 * row or queues a paused/failed one again; the tab badge counts the rows not done.
 */
public class TransmitJobTest extends AppTestBase {

    @Test
    public void transferListShowsProgressPausesRequeuesAndCountsRows() {
        Application app = RuntimeEnvironment.getApplication();
        signIn();
        // loadType 1 rows go to UploadService and 2 to DownloadService; status 6 is done, 4
        // failed, 3 paused, 2 running.
        row("a.jpg", 1, 6, 0);
        LoadInfoForDB failed = row("b.jpg", 1, 4, 0);
        LoadInfoForDB paused = row("c.jpg", 2, 3, 0);
        LoadInfoForDB running = row("d.mp4", 1, 2, 1);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TextView badge = main.findViewById(R.id.lay_tab_upload).findViewById(R.id.txt_msg_count);
        // b, c and d are not done, so the badge reads 3.
        assertEquals("3", badge.getText().toString());
        while (shadowOf(app).getNextStartedService() != null) ; // the tab host's own service start

        TransmitActivity screen = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.transmit_list);
        // Newest first: d was saved last, so it is row 0 and a, saved first, is row 3.
        assertEquals("d.mp4", text(list, 0, R.id.list_item_text_name));
        assertEquals("c.jpg", text(list, 1, R.id.list_item_text_name));
        assertEquals("a.jpg", text(list, 3, R.id.list_item_text_name));
        // Progress 250 of 1000 times 4.00MB gives the 1.00MB shown before the total.
        assertEquals("↑1.00MB /4.00MB", text(list, 0, R.id.list_item_text_u_time));
        assertEquals("1.00MB/s", text(list, 0, R.id.list_item_text_d_time));
        // 65000 ms is 65 s, shown as 01:05.
        assertEquals("01:05", text(list, 0, R.id.list_item_text_p_time));
        // c is a download, so its arrow points down.
        assertEquals("↓已暂停", text(list, 1, R.id.list_item_text_u_time));
        // A failed row shows its stored failed reason in place of progress.
        assertEquals("↑文件不存在", text(list, 2, R.id.list_item_text_u_time));
        assertEquals("↑4.00MB", text(list, 3, R.id.list_item_text_u_time));
        // The done row hides its progress bar and shows only its size.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.layout_progress).getVisibility());

        tap(list, 0); // running: the upload service is told to pause it
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), pause.getComponent().getClassName());
        // The pause reaches the service as intent_load_pause 1.
        assertEquals(1, pause.getIntExtra("intent_load_pause", 0));
        assertEquals("↑已暂停", text(list, 0, R.id.list_item_text_u_time));
        tap(list, 1); // paused download: queued again, the download service picks it up
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Requeueing puts the stored status back to 1, queued.
        assertEquals(1, LitePal.where("id = ?", "" + paused.getId()).findFirst(LoadInfoForDB.class).getStatus());
        assertEquals("↓准备中", text(list, 1, R.id.list_item_text_u_time));
        tap(list, 2); // failed upload: queued again
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, LitePal.where("id = ?", "" + failed.getId()).findFirst(LoadInfoForDB.class).getStatus());
        tap(list, 3); // done: nothing to do
        // Tapping the done row starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // The upload service finishes a row: the list reloads and the badge counts one fewer.
        running.setStatus(6);
        // update(id) writes the status change to that row; 6 is done.
        running.update(running.getId());
        // intent_broadcast 2 on the load action is what the list and tab react to by reloading.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.daldaria.beifen.load").putExtra("intent_broadcast", 2));
        // Only b and c, both queued again, are left undone, so the badge falls from 3 to 2.
        waitFor(() -> "2".equals(badge.getText().toString()));
        // d is still first and now shows only its size, like the other done row.
        assertEquals("↑4.00MB", text(list, 0, R.id.list_item_text_u_time));
    }

    /**
     * Builds and saves one row; only name, direction, status and picture type vary.
     */
    private static LoadInfoForDB row(String name, int loadType, int status, int picType) {
        LoadInfoForDB row = new LoadInfoForDB();
        row.setFileName(name);
        row.setFilePath("/sdcard/" + name);
        row.setLoadType(loadType);
        row.setStatus(status);
        row.setPicType(picType);
        // 4 * 1024 * 1024 = 4194304 bytes, shown as 4.00MB.
        row.setSize(4 * 1024 * 1024);
        row.setProgress(250);
        row.setUploadSpeed("1.00MB/s");
        row.setDuration(65000);
        row.setFailedReason("文件不存在");
        row.setCreateTime(System.currentTimeMillis());
        row.save();
        return row;
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt counts visible children, which match list positions only while the list shows
        // from its first row.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int row) {
        // Passes the row's view along with its position and id.
        list.performItemClick(list.getChildAt(row), row, row);
    }
}
