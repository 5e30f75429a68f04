/*
 * Exercises PrivacyPicDetailActivity and DownloadService against files uploaded to the test
 * server. The helpers build the state the app would: store uploads bytes and returns their URL,
 * file saves a FileInfo row pointing there, download saves a queued LoadInfoForDB row, open builds
 * the folder screen, and runDownloads starts the requested service and polls until every loadtype
 * 2 row has status 6. Each test calls setUp first. The fields app, userId and screen are shared
 * between the helpers and are set by setUp and open.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.activity.GestureImagePagerActivity;
import com.daldaria.beifen.activity.PrivacyPicDetailActivity;
import com.daldaria.beifen.activity.RecordSoundActivity;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.FileInfo;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.DownloadService;
import com.daldaria.beifen.util.EncryptUtil;
import com.daldaria.beifen.util.SignUtil;
import com.daldaria.beifen.view.photoview.PhotoView;
import com.daldaria.beifen.view.viewpagerindicator.HackyViewPager;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** A folder's files, the picture viewer, audio playback, downloads to the album or the app cache. */
public class FolderContentsJobTest extends AppTestBase {

    /**
     * One client serves both the token call and the upload in store.
     */
    private final OkHttpClient http = new OkHttpClient();
    private Application app;
    private String userId;
    private Activity screen;

    @Test
    public void listViewPlayAndDownloadToAppCache() throws Exception {
        setUp();
        byte[] png = png();
        // The picture's bytes are encrypted and stored under a "DD." key, so downloading it must
        // decrypt them back to the PNG.
        FileInfo picture = file(1, 0, "sea.png", store("DD.", EncryptUtil.encryptBytes(png)), null);
        File clip = new File(app.getFilesDir(), "talk.m4a");
        Files.write(clip.toPath(), new byte[]{1, 2});
        // The audio row has a local copy (clip), so playing it should use that path rather than
        // the one-byte upload.
        file(2, 1, "talk.mp3", store("DD.", new byte[]{9}), clip.getPath());

        open(1, 0);
        GridView grid = screen.findViewById(R.id.detail_grid);
        // Only the picture is in folder 1 with type 0, so the grid shows one item.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("我的相册", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        grid.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        // With no local copy yet, the viewer receives the server URL saved as fileNameNew.
        assertArrayEquals(new String[]{picture.getFileNameNew()}, viewer.getStringArrayExtra("intent_images"));

        // The right toolbar button comes before the item clicks that pick files for the download
        // buttons.
        screen.findViewById(R.id.toolbar_tv_right).performClick();
        grid.performItemClick(null, 0, 0);
        screen.findViewById(R.id.detail_download_cache).performClick();
        assertEquals("已加入下载列表", ShadowToast.getTextOfLatestToast());
        runDownloads();
        // Cache downloads go to filesDir/<userId>/<fileId>_<name>; bytes equal to the PNG show
        // that decryption happened.
        File cached = new File(app.getFilesDir() + "/" + userId + "/" + picture.getFileID() + "_sea.png");
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
        // saveLocalName now points at the cached copy, which is why the reopened folder passes
        // that path to the viewer.
        assertEquals(cached.getPath(), LitePal.where("fileid = ?", "1").findFirst(FileInfo.class).getSaveLocalName());

        // Reopened, the folder shows the decrypted copy full screen.
        open(1, 0);
        ((GridView) screen.findViewById(R.id.detail_grid)).performItemClick(null, 0, 0);
        viewer = shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new String[]{cached.getPath()}, viewer.getStringArrayExtra("intent_images"));
        // The pager built from the same intent has one page, and its image loads asynchronously,
        // hence the wait.
        Activity pager = Robolectric.buildActivity(GestureImagePagerActivity.class, viewer).setup().get();
        assertEquals(1, ((HackyViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
        PhotoView photo = pager.findViewById(R.id.image);
        waitFor(() -> photo.getDrawable() != null);

        // MediaInfo(5000, 0) reports a 5000 ms duration, which the player shows as "00:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        open(2, 1);
        ((GridView) screen.findViewById(R.id.detail_grid)).performItemClick(null, 0, 0);
        // The audio item opens RecordSoundActivity with the clip's local path.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordSoundActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getPath(), play.getStringExtra("intent_path"));
        Activity player = Robolectric.buildActivity(RecordSoundActivity.class, play).setup().get();
        assertEquals("播放中…", ((TextView) player.findViewById(R.id.tv_status_record_audio)).getText().toString());
        assertEquals("00:05", ((TextView) player.findViewById(R.id.tv_duration_record_audio)).getText().toString());
    }

    /**
     * Album downloads land in the camera folder as "<file id>_<name>" and leave a copy in the
     * user's cache folder; cache downloads land there under a file-safe name; a file kept in the
     * app is copied, not fetched; only paths with "DD." are decrypted.
     */
    @Test
    public void downloadNamesAndDecryption() throws Exception {
        setUp();
        byte[] plain = {1, 2, 3, 4, 5};
        byte[] sealed = EncryptUtil.encryptBytes(plain);
        // A random six-character prefix keeps album names unique, so files that other tests leave
        // in the camera folder cannot match.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        // Row 11 is encrypted under a "DD." key, row 12 holds the same bytes without the prefix,
        // row 13's name contains a colon, and row 14 also has a kept local copy.
        file(11, 0, tag + "a.jpg", store("DD.", sealed), null);
        file(12, 0, tag + "b.jpg", store("", sealed), null);
        file(13, 0, "c:d.jpg", store("", sealed), null);
        File kept = new File(app.getFilesDir(), "kept.jpg");
        Files.write(kept.toPath(), plain);
        file(14, 0, tag + "e.jpg", store("DD.", sealed), kept.getPath());

        open(1, 0);
        GridView grid = screen.findViewById(R.id.detail_grid);
        screen.findViewById(R.id.toolbar_tv_right).performClick();
        // Positions 0, 1 and 3 are rows 11, 12 and 14; the assertions below show they went to the
        // album.
        for (int i : new int[]{0, 1, 3}) grid.performItemClick(null, i, i);
        screen.findViewById(R.id.detail_download_album).performClick();
        // A second selection round puts position 2 (row 13) into the cache instead.
        screen.findViewById(R.id.toolbar_tv_right).performClick();
        grid.performItemClick(null, 2, 2);
        screen.findViewById(R.id.detail_download_cache).performClick();
        runDownloads();

        String cacheDir = app.getFilesDir() + "/" + userId + "/";
        // Row 11 is decrypted into the album and also copied to the cache, and its saveLocalName
        // points at the cache copy.
        assertArrayEquals(plain, read(Constants.dcimCameraDir + "11_" + tag + "a.jpg"));
        assertArrayEquals(plain, read(cacheDir + "11_" + tag + "a.jpg"));
        assertEquals(cacheDir + "11_" + tag + "a.jpg", LitePal.where("fileid = ?", "11").findFirst(FileInfo.class).getSaveLocalName());
        // Row 12's key lacks "DD.", so its bytes stay encrypted.
        assertArrayEquals(sealed, read(Constants.dcimCameraDir + "12_" + tag + "b.jpg"));
        // The colon is replaced by an underscore: "c:d.jpg" becomes "13_c_d.jpg", and no album
        // file exists under the raw name.
        assertArrayEquals(sealed, read(cacheDir + "13_c_d.jpg"));
        assertFalse(new File(Constants.dcimCameraDir + "13_c:d.jpg").exists());
        // Row 14's album file matches the kept plain bytes, and the kept file is still there, so
        // it was copied, not moved.
        assertArrayEquals(plain, read(Constants.dcimCameraDir + "14_" + tag + "e.jpg"));
        assertTrue(kept.exists());
    }

    /**
     * A pause while a fetched file is decrypted, or a kept file is copied to the album, starts the
     * next item; the unfinished work then completes its own row and starts nothing more.
     */
    @Test
    public void workGoingOnAtAPauseFinishesItsOwnRow() throws Exception {
        setUp();
        byte[] plain = {1, 2, 3};
        // Row 21 is fetched and decrypted into the app cache only; row 22 copies the kept file to
        // the album; row 23 is an ordinary local file.
        LoadInfoForDB fetched = download(21, "f.jpg", store("DD.", EncryptUtil.encryptBytes(plain)), true);
        // Pipes hold the decryption's output and the copy's input until the test opens them.
        File decrypted = new File(app.getFilesDir() + "/" + userId + "/21_f.jpg");
        // Decryption writes to a ".tmp" file next to the final name; the final path is the one
        // checked at the end.
        File decrypting = pipe(new File(decrypted.getPath() + ".tmp"));
        File kept = pipe(new File(app.getFilesDir(), "kept.jpg"));
        LoadInfoForDB copied = download(22, "k.jpg", kept.getPath(), false);
        File other = new File(app.getFilesDir(), "other.jpg");
        Files.write(other.toPath(), plain);
        LoadInfoForDB next = download(23, "o.jpg", other.getPath(), true);

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The first pause is sent only after row 21 reaches status 8.
        waitFor(() -> find(fetched).getStatus() == 8);
        service.onStartCommand(new Intent().putExtra("intent_load_pause", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second pause waits for row 22 to reach status 2.
        waitFor(() -> find(copied).getStatus() == 2);
        service.onStartCommand(new Intent().putExtra("intent_load_pause", 1), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 23 completes while both earlier rows are still blocked, showing that each pause
        // started the next item.
        waitFor(() -> find(next).getStatus() == 6);
        // Reading the pipe lets the decryption finish; its output must equal the plain bytes.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(decrypting)) {
            in.transferTo(written);
        }
        assertArrayEquals(plain, written.toByteArray());
        // Writing the kept pipe lets the album copy proceed.
        try (OutputStream out = new FileOutputStream(kept)) {
            out.write(plain);
        }
        // Once the service's workers finish, each paused row is checked to have completed its own
        // download at its own final path.
        waitForWorkersOf(DownloadService.class);
        assertEquals(other.getPath(), find(next).getFilePath());
        assertEquals(6, find(fetched).getStatus());
        assertEquals(decrypted.getPath(), find(fetched).getFilePath());
        assertEquals(6, find(copied).getStatus());
        assertEquals(Constants.dcimCameraDir + "22_k.jpg", find(copied).getFilePath());
    }

    /**
     * The camera folder is created because album downloads write into it.
     */
    private void setUp() {
        userId = signIn();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Constants.dcimCameraDir).mkdirs();
    }

    /** Opens the folder screen as the folder list does. */
    private void open(int folderId, int type) {
        // These are the extras the folder list passes; the title shows in the toolbar.
        Intent intent = new Intent(app, PrivacyPicDetailActivity.class)
                .putExtra("intent_folderid", folderId).putExtra("intent_type", type).putExtra("intent_title", "我的相册");
        screen = Robolectric.buildActivity(PrivacyPicDetailActivity.class, intent).setup().get();
    }

    /** Starts DownloadService as the screen asked and waits until every queued download is done. */
    private void runDownloads() {
        // The service intent is taken from the shadow application, and the test checks it targets
        // DownloadService before starting it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        waitFor(() -> {
            List<LoadInfoForDB> rows = LitePal.where("loadtype = ?", "2").find(LoadInfoForDB.class);
            // allMatch is true on an empty list, so the wait would end at once if no download row
            // existed.
            return rows.stream().allMatch(r -> r.getStatus() == 6);
        });
    }

    /** A queued download row as the folder screen adds it. */
    private static LoadInfoForDB download(int fileId, String name, String path, boolean onlyAppCache) {
        LoadInfoForDB row = new LoadInfoForDB();
        row.setFileID(fileId);
        row.setFileName(name);
        row.setFilePath(path);
        // loadType 2 marks download rows, the ones runDownloads polls; rows start at status 1.
        row.setLoadType(2);
        row.setStatus(1);
        row.setOnlyAppCache(onlyAppCache);
        row.save();
        return row;
    }

    /** A FileInfo row as UploadService saves it: type 0 (a picture, folder 1) or 1 (audio, folder 2). */
    private static FileInfo file(int id, int type, String name, String url, String local) {
        FileInfo file = new FileInfo();
        file.setFileID(id);
        // The type picks the folder: 0 goes to folder 1 and anything else to folder 2.
        file.setFolderID(type == 0 ? 1 : 2);
        file.setType(type);
        file.setLocalName(name);
        file.setFileNameNew(url);
        // Both URL fields get the same download URL.
        file.setPicNew(url);
        file.setFileSize(1);
        file.setSaveLocalName(local);
        file.save();
        return file;
    }

    /** Puts bytes on the server stand-in as the upload client does; returns their download URL. */
    private String store(String prefix, byte[] data) throws IOException {
        String base = app.getString(R.string.backend_base_url);
        String time = "" + System.currentTimeMillis();
        FormBody form = new FormBody.Builder().add("userid", userId).add("timestamp", time)
                .add("token", SignUtil.sign(time, userId)).build();
        String answer = http.newCall(new Request.Builder().url(base + "DDXMGetToken.ashx").post(form).build())
                .execute().body().string();
        // The upload token is the "UpTokenPic" field of the answer's result object, passed through
        // SignUtil.encode.
        String token = SignUtil.encode(JSON.parseObject(answer).getJSONObject("result").getString("UpTokenPic"));
        // The key is prefix, a random UUID, then ".jpg"; a "DD." prefix marks the files that
        // downloads decrypt.
        String key = prefix + UUID.randomUUID() + ".jpg";
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("key", key)
                .addFormDataPart("file", "file", RequestBody.create(null, data)).build();
        http.newCall(new Request.Builder().url(base).post(upload).build()).execute().close();
        // The download URL is the base URL followed by "f/" and the key.
        return base + "f/" + key;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed as PNG at quality 100.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
