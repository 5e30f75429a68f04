package com.daldaria.beifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.daldaria.beifen.activity.PrivacyFolderActivity;
import com.daldaria.beifen.activity.TransmitActivity;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.data.UserInfo;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.EncryptUtil;
import com.daldaria.beifen.util.PermissionConstants;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

/**
 * The rules UploadService's queue rests on: which row it takes next (interrupted 2, then queued 1,
 * then encrypting 7; never paused, failed, done or downloads), the status moves 1 → 7 → 2 → 6,
 * failure → 4, pause → 3, the free-space check, and the file encryption round trip.
 */
public class UploadQueueRulesTest extends AppTestBase {

    private SQLiteDatabase log;

    @Test
    public void queueTakesRowsInOrderAndMovesTheirStatus() throws Exception {
        String userId = signInWithTokens();
        LoadInfoForDB queued = row("a.jpg", 1, 1, 2000);
        row("b.jpg", 1, 7, 2000);
        row("c.jpg", 1, 2, 2000);
        row("d.jpg", 1, 3, 2000);
        row("e.jpg", 1, 4, 2000);
        row("f.jpg", 2, 1, 2000);
        LoadInfoForDB missing = row("g.jpg", 1, 1, 0);
        new File(missing.getFilePath()).delete();
        LoadInfoForDB refused = row("h.jpg", 1, 1, 2000);
        refused.setUpTokenPic("not-a-token");
        refused.update(refused.getId());
        logStatusMoves(userId);
        startUploadService();
        waitFor(() -> moves().endsWith("b.jpg:6 "));
        assertEquals("c.jpg:7 c.jpg:2 c.jpg:6 a.jpg:7 a.jpg:2 a.jpg:6 g.jpg:4 h.jpg:7 h.jpg:2 h.jpg:4 b.jpg:2 b.jpg:6 ", moves());
        assertTrue(find(queued).getQiuNiuKey().startsWith("DD."));
        assertEquals("文件不存在", find(missing).getFailedReason());
        assertFalse(find(refused).getFailedReason().isEmpty());
    }

    @Test
    public void pausedRowStaysPausedAndTheNextOneRuns() throws Exception {
        String userId = signInWithTokens();
        LoadInfoForDB big = row("big.jpg", 1, 1, 9 * 1024 * 1024); // goes up in 2 MB chunks
        LoadInfoForDB next = row("next.jpg", 1, 1, 2000);
        logStatusMoves(userId);
        // The server stand-in answers nothing while the test holds its monitor, so the upload cannot
        // finish before the pause, which comes once the first chunk's request waits at the server.
        // (Progress for a chunk is reported only after all of it is in the socket, which a held
        // server need not take.)
        synchronized (server) {
            ServiceController<UploadService> service = startUploadService();
            waitFor(() -> find(big).getStatus() == 2 && Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                    .anyMatch(thread -> thread.getLockInfo() != null && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(server)));
            // as the transfer list's tap on a running row does
            service.get().onStartCommand(new Intent().putExtra("intent_load_pause", 1), 0, 2);
        }
        String bigKey = find(big).getQiuNiuKey();
        // The upload client sees the pause and reports the upload cancelled (the service logs it),
        // then the service's 100 ms delay runs out and it takes the next row.
        waitFor(() -> ShadowLog.getLogsForTag("qiniu").stream().anyMatch(log -> log.msg.startsWith(bigKey + ",")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> find(next).getStatus() == 6);
        assertEquals("big.jpg:7 big.jpg:2 big.jpg:3 next.jpg:7 next.jpg:2 next.jpg:6 ", moves());
        String url = RuntimeEnvironment.getApplication().getString(R.string.upload_host) + "/f/" + bigKey;
        try {
            new URL(url).openStream().close();
            throw new AssertionError("the paused upload was completed");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void pauseWhileEncryptingLeavesTheNextRowToItself() throws Exception {
        String userId = signInWithTokens();
        LoadInfoForDB slow = row("slow.m4a", 1, 1, 2000);
        slow.setPicType(2); // audio: no thumbnail is read from the file
        slow.update(slow.getId());
        LoadInfoForDB next = row("next.jpg", 1, 1, 2000);
        // A pipe in place of the file holds the encryption until the test writes it.
        File pipe = pipe(new File(slow.getFilePath()));
        logStatusMoves(userId);
        ServiceController<UploadService> service = startUploadService();
        waitFor(() -> find(slow).getStatus() == 7);
        service.get().onStartCommand(new Intent().putExtra("intent_load_pause", 1), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> find(next).getStatus() == 6);
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(new byte[2000]);
        }
        waitForWorkersOf(UploadService.class);
        assertEquals("slow.m4a:7 slow.m4a:3 next.jpg:7 next.jpg:2 next.jpg:6 ", moves());
        assertFalse(find(next).getFileEncryptPath().contains(find(slow).getQiuNiuKey()));
    }

    @Test
    public void withoutFreeSpaceQueuedUploadsFail() {
        signIn();
        UserInfo user = LitePal.findFirst(UserInfo.class);
        user.setAvailable(1); // KB
        user.update(user.getID());
        LoadInfoForDB queued = row("a.jpg", 1, 1, 2000);
        LoadInfoForDB running = row("b.jpg", 1, 2, 2000);
        LoadInfoForDB encrypting = row("c.jpg", 1, 7, 2000);
        LoadInfoForDB download = row("d.jpg", 2, 1, 2000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.PERMISSIONS);
        startUploadService();
        assertEquals(4, find(queued).getStatus());
        assertEquals("存储空间不足", find(running).getFailedReason());
        assertEquals(4, find(running).getStatus());
        assertEquals(7, find(encrypting).getStatus());
        assertEquals(1, find(download).getStatus());
        TransmitActivity screen = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transmit_no_space).getVisibility());
    }

    @Test
    public void encryptedFileDecryptsBackAndOtherFilesAreLeftAlone() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int size : new int[]{0, 15, 16, 100_003}) {
            byte[] plain = new byte[size];
            new Random(size).nextBytes(plain);
            File source = new File(dir, "plain" + size);
            File encrypted = new File(dir, "DD." + size);
            Files.write(source.toPath(), plain);
            EncryptUtil.encryptFile(source, encrypted);
            assertArrayEquals(plain, Files.readAllBytes(source.toPath()));
            assertTrue(encrypted.length() > size);
            assertTrue(EncryptUtil.decryptFile(encrypted));
            assertArrayEquals(plain, Files.readAllBytes(encrypted.toPath()));
        }
        File plain = new File(dir, "plain100003");
        byte[] before = Files.readAllBytes(plain.toPath());
        assertFalse(EncryptUtil.decryptFile(plain));
        assertArrayEquals(before, Files.readAllBytes(plain.toPath()));
    }

    /** Signs in and lets the vault's picture tab fetch the upload tokens, as the app does. */
    private static String signInWithTokens() {
        String userId = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.PERMISSIONS);
        Robolectric.buildActivity(PrivacyFolderActivity.class, new Intent().putExtra("intent_type", 0)).setup();
        waitFor(() -> !prefs().getString(Constants.uptokenPicKey, "").isEmpty());
        return userId;
    }

    private static ServiceController<UploadService> startUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildService(UploadService.class, new Intent(app, UploadService.class)).create().startCommand(0, 1);
    }

    /** A transfer row for a file of this many random bytes. */
    private static LoadInfoForDB row(String name, int loadType, int status, int size) {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try {
            Files.write(file.toPath(), data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        LoadInfoForDB row = new LoadInfoForDB();
        row.setFileName(name);
        row.setFilePath(file.getPath());
        row.setLoadType(loadType);
        row.setStatus(status);
        row.setSize(size);
        row.save();
        return row;
    }

    /** Records every change of a transfer row's status, in order, with an SQLite trigger. */
    private void logStatusMoves(String userId) {
        log = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("xm_safe" + userId + ".db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        log.execSQL("create table moves (name text, status integer)");
        log.execSQL("create trigger move after update of status on loadinfofordb when old.status <> new.status"
                + " begin insert into moves values (new.filename, new.status); end");
    }

    private String moves() {
        StringBuilder moves = new StringBuilder();
        try (Cursor cursor = log.rawQuery("select name, status from moves order by rowid", null)) {
            while (cursor.moveToNext()) {
                moves.append(cursor.getString(0)).append(':').append(cursor.getInt(1)).append(' ');
            }
        }
        return moves.toString();
    }
}
