/*
 * Runs one upload end to end with real image decoding. The vault's picture tab fetches tokens and
 * the default folder, and the album screen picks a picture. The folder chooser adds and picks a
 * new folder, and the upload button starts UploadService, which the test then runs by hand. The
 * test checks the transfer row, the server's encrypted file and thumbnail (downloaded and
 * decrypted), the user's remaining space, and that both the folder list and the folder grid show
 * the picture decrypted. showsPicture tells a real decode from a placeholder by the colour at the
 * bitmap's centre.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.activity.AlbumImageGridActivity;
import com.daldaria.beifen.activity.ChooseFolderActivity;
import com.daldaria.beifen.activity.PrivacyFolderActivity;
import com.daldaria.beifen.activity.PrivacyPicDetailActivity;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.FileInfo;
import com.daldaria.beifen.data.FolderInfo;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.data.UserInfo;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.EncryptUtil;
import com.daldaria.beifen.util.PermissionConstants;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Pick a picture, choose (here: add) a folder, queue it; UploadService encrypts and uploads it.
 * Real image decoding (native graphics), so an encrypted copy shown undecrypted would not decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumUploadJobTest extends AppTestBase {

    @Test
    public void pickedPictureIsUploadedEncryptedIntoTheChosenFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String userId = signIn();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        // Reports a connected Wi-Fi network, so the app's network checks find a live connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The vault's picture tab fetches the upload tokens and the default folder.
        Robolectric.buildActivity(PrivacyFolderActivity.class, new Intent().putExtra("intent_type", 0)).setup();
        // Waits for both values the tab fetches: an empty token or a folder id of zero means the
        // fetch has not finished.
        waitFor(() -> !prefs().getString(Constants.uptokenPicKey, "").isEmpty() && prefs().getInt("pic_folderid", 0) > 0);
        String picture = FolderJobTest.picture("IMG_1.jpg");
        // The original bytes, kept to compare with the cached copy and with the decrypted server
        // copy.
        byte[] original = Files.readAllBytes(new File(picture).toPath());

        // Opened with intent_is_upload and intent_type 0, the same type given to the folder
        // screens below; it first names the default folder as the target.
        AlbumImageGridActivity album = Robolectric.buildActivity(AlbumImageGridActivity.class,
                new Intent().putExtra("intent_is_upload", true).putExtra("intent_type", 0)).setup().get();
        TextView folderText = album.findViewById(R.id.upload_folder_text);
        assertEquals("上传到：默认相册", folderText.getText().toString());
        folderText.performClick();
        // The chooser is built from the intent the album screen started for a result, so the
        // chooser's result can be passed back with receiveResult.
        ShadowActivity.IntentForResult choose = shadowOf(album).getNextStartedActivityForResult();
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose.intent).setup().get();
        ListView folders = chooser.findViewById(R.id.content_listview);
        // The chooser fills its list asynchronously; its one entry must be there before a folder
        // is added.
        waitFor(() -> folders.getAdapter().getCount() == 1);
        // The toolbar's right icon opens the add-folder dialog whose name field and confirm button
        // are used next.
        chooser.findViewById(R.id.toolbar_iv_right).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.sort_name_edit)).setText("旅行");
        add.findViewById(R.id.confirm).performClick();
        // The new folder appears as the second entry, at position 1, once the asynchronous add has
        // finished.
        waitFor(() -> folders.getAdapter().getCount() == 2);
        FolderInfo travel = (FolderInfo) folders.getAdapter().getItem(1);
        assertEquals("旅行", travel.getFolderName());
        // Picking position 1 sets the chooser's result to that folder, and receiveResult then
        // makes the album screen name it as the target.
        folders.performItemClick(null, 1, 1);
        shadowOf(album).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("上传到：旅行", folderText.getText().toString());

        ((GridView) album.findViewById(R.id.grid_gridview)).performItemClick(null, 0, 0);
        TextView upload = album.findViewById(R.id.upload_btn);
        assertEquals("上传(1)", upload.getText().toString());
        upload.performClick();
        // The album screen finishes with RESULT_OK as soon as the upload is queued, before any
        // transfer runs.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // The service start is awaited rather than read at once, since it may come after the click
        // has returned.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the started intent and its command is run directly.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);

        // Waits for the transfer row to reach status 6 before any of its fields are read.
        waitFor(() -> LitePal.findFirst(LoadInfoForDB.class).getStatus() == 6);
        LoadInfoForDB row = LitePal.findFirst(LoadInfoForDB.class);
        assertEquals("IMG_1.jpg", row.getFileName());
        assertEquals(travel.getFolderID(), row.getFolderID());
        // The storage key carries the DD. prefix that the thumbnail url below is built around.
        assertTrue(row.getQiuNiuKey().startsWith("DD."));
        // Moved into the user's private cache (the original stays: deleting it is not asked for).
        assertTrue(row.getFilePath().startsWith(new File(app.getFilesDir(), userId) + "/"));
        // The cached copy must hold the plain original bytes, and the encrypted working file must
        // be gone.
        assertArrayEquals(original, Files.readAllBytes(new File(row.getFilePath()).toPath()));
        assertTrue(new File(picture).exists());
        assertFalse(new File(row.getFileEncryptPath()).exists());
        // Reported: the file and its thumbnail are on the server, encrypted; free space is updated.
        FileInfo file = LitePal.where("folderid = ?", "" + travel.getFolderID()).findFirst(FileInfo.class);
        // The server's copy is encrypted; download decrypts it, and it must equal the original
        // byte for byte.
        assertArrayEquals(original, download(file.getFileNameNew()));
        // The thumbnail url inserts 320 after the DD. prefix, so a key ending in /f/DD.abc becomes
        // /f/DD.320abc.
        String thumb = file.getFileNameNew().replace("/f/DD.", "/f/DD.320");
        waitFor(() -> {
            try {
                // A JPEG starts with 0xFF 0xD8, so byte 1 being 0xD8 shows a decrypted JPEG has
                // arrived; until the thumbnail exists the fetch throws and the wait goes on.
                return download(thumb)[1] == (byte) 0xd8;
            } catch (Exception notYet) {
                return false;
            }
        });
        // The expected value takes the file's size in whole kilobytes (integer division) off 1024
        // * 1024; a 5000-byte file takes 4 and leaves 1048572.
        assertEquals(1024 * 1024 - original.length / 1024, LitePal.findFirst(UserInfo.class).getAvailable());

        // The folder list's cover and the folder's grid show the server's encrypted copies decrypted.
        PrivacyFolderActivity list = Robolectric.buildActivity(PrivacyFolderActivity.class, new Intent().putExtra("intent_type", 0)).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        // Three rows are expected, with the new folder third, and its cover must be a real decode
        // rather than a placeholder.
        waitFor(() -> rows.getChildCount() == 3 && showsPicture(rows.getChildAt(2).findViewById(R.id.img_folder_thumb)));
        Activity folder = Robolectric.buildActivity(PrivacyPicDetailActivity.class, new Intent()
                .putExtra("intent_folderid", travel.getFolderID()).putExtra("intent_type", 0)).setup().get();
        GridView grid = folder.findViewById(R.id.detail_grid);
        // The folder's grid holds only the uploaded file, and its cover must decode to the
        // picture's colour.
        waitFor(() -> grid.getChildCount() == 1 && showsPicture(grid.getChildAt(0).findViewById(R.id.item_file_cover)));
        // The cell keeps its layout height though the adapter inflates it without a parent.
        assertEquals(Math.round(110 * app.getResources().getDisplayMetrics().density),
                grid.getChildAt(0).findViewById(R.id.item_file_cover).getHeight());
    }

    /** A real decode of the uploaded picture (its blue, FolderJobTest.picture), not a placeholder. */
    private static boolean showsPicture(ImageView view) {
        // Anything but a BitmapDrawable, including no drawable at all, counts as not showing the
        // picture.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Each channel of the centre pixel must be within 7 of 0x33, 0x66 and 0xCC, allowing for
        // small colour shifts from JPEG compression.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - 0x33) < 8 && Math.abs(Color.green(pixel) - 0x66) < 8 && Math.abs(Color.blue(pixel) - 0xcc) < 8;
    }

    /** The stored bytes at url, decrypted as the app's download does. */
    static byte[] download(String url) throws Exception {
        // A fresh temporary file per call; REPLACE_EXISTING is needed because createTempFile has
        // already created it.
        File file = File.createTempFile("download", ".jpg");
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // decryptFile must report success, and the decrypted bytes are then read back from that
        // same file.
        assertTrue(EncryptUtil.decryptFile(file));
        return Files.readAllBytes(file.toPath());
    }
}
