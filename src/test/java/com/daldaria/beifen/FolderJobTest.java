/*
 * Robolectric tests that drive PrivacyFolderActivity's picture folder list and check each result
 * in two places: the list rows and the LitePal FolderInfo table. The first test lets the server's
 * list replace a cached row. It then adds a folder, renames it, sets a cover and deletes it. The
 * cover is picked from a fake media store, cropped and uploaded. The second test hands the crop
 * result a missing file and waits for the upload dialog to close. The third routes HttpUtils
 * through a proxy port that is either closed or answers every request with a code-0 JSON body. The
 * helpers read adapter positions from 1, because position 0 holds no folder, so "row 0" means the
 * first folder.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.activity.AlbumImageGridActivity;
import com.daldaria.beifen.activity.ChooseFolderActivity;
import com.daldaria.beifen.activity.ImageFilterCropActivity;
import com.daldaria.beifen.activity.MainTabActivity;
import com.daldaria.beifen.activity.PrivacyFolderActivity;
import com.daldaria.beifen.data.FolderInfo;
import com.daldaria.beifen.util.HttpUtils;
import com.sun.net.httpserver.HttpServer;
import com.daldaria.beifen.util.PermissionConstants;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

/** The folder list (cached, then from the server), add, rename, set cover, delete. */
public class FolderJobTest extends AppTestBase {

    @Test
    public void folderListShowsCacheThenServerAndEditsFolders() throws Exception {
        signIn();
        // A cached row with a negative id. The first wait expects only the server's folder, so
        // this row must drop out once the server list arrives.
        cacheFolder(-5, "旧相册", 0);
        Robolectric.buildActivity(MainTabActivity.class).setup(); // hosts the folder menu popup
        // intent_type 0 selects the picture folders, which is why the third test's picType 1 row
        // never appears in this list.
        PrivacyFolderActivity screen = Robolectric.buildActivity(PrivacyFolderActivity.class,
                new Intent().putExtra("intent_type", 0)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // The list is first filled from the database and then refreshed from the server, so the
        // rows are polled until the server's answer is shown.
        waitFor(() -> names(list).equals(Arrays.asList("默认相册")));

        // The right toolbar icon opens the name dialog that typeName fills in and confirms.
        screen.findViewById(R.id.toolbar_iv_right).performClick();
        typeName("旅行");
        waitFor(() -> names(list).equals(Arrays.asList("默认相册", "旅行")));

        // Row 1 is adapter position 2, the folder just added.
        menu(list, 1, R.id.folder_btn_edit);
        typeName("旅行二");
        waitFor(() -> names(list).equals(Arrays.asList("默认相册", "旅行二")));
        // Looks the folder up by the server's id, taken from the adapter item after the rename.
        List<FolderInfo> stored = LitePal.where("folderid = ?", "" + folder(list, 1).getFolderID()).find(FolderInfo.class);
        assertEquals(1, stored.size()); // the server's row is merged into the cached one by folderid
        assertEquals("旅行二", stored.get(0).getFolderName());

        // Set cover: pick a picture in the album, crop it, upload it encrypted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STORAGE);
        // Must run before the menu tap, so that the album screen's media query finds this file.
        String picture = picture("cover.jpg");
        menu(list, 1, R.id.folder_btn_setcover);
        // The set-cover item starts the album picker for a result. The test builds that screen
        // itself from the same intent.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        AlbumImageGridActivity album = Robolectric.buildActivity(AlbumImageGridActivity.class, pick.intent).setup().get();
        GridView grid = album.findViewById(R.id.grid_gridview);
        // Position 0 is the only picture the fake provider lists.
        grid.performItemClick(null, 0, 0);
        // Hands the album's result back to the folder screen, which then starts the cropper for a
        // result.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(picture, crop.intent.getStringExtra("intent_path"));
        ImageFilterCropActivity cropper = Robolectric.buildActivity(ImageFilterCropActivity.class, crop.intent).setup().get();
        // The right toolbar text confirms the crop. The screen finishes only after the crop is
        // saved, hence the wait that follows.
        cropper.findViewById(R.id.toolbar_tv_right).performClick();
        waitFor(cropper::isFinishing);
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // getPicNew stays empty until the upload has finished and the row has been updated.
        waitFor(() -> !folder(list, 1).getPicNew().isEmpty());
        assertTrue(folder(list, 1).getPicNew().contains("/f/DD."));
        // A JPEG begins with the bytes FF D8, so byte index 1 must be 0xd8 in what download
        // returns.
        assertEquals(0xd8, AlbumUploadJobTest.download(folder(list, 1).getPicNew())[1] & 0xff); // a JPEG, sent encrypted

        // Read before deleting, because the row leaves the adapter once the delete succeeds.
        int deleted = folder(list, 1).getFolderID();
        menu(list, 1, R.id.folder_btn_delete);
        waitFor(() -> names(list).equals(Arrays.asList("默认相册")));
        // findFirst gives null when no row matches, so the cached copy must be gone as well.
        assertEquals(null, LitePal.where("folderid = ?", "" + deleted).findFirst(FolderInfo.class));
    }

    /** A cropped cover that cannot be read (decoded for real here) closes the upload's progress dialog. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadableCoverClosesTheProgressDialog() {
        signIn();
        PrivacyFolderActivity screen = Robolectric.buildActivity(PrivacyFolderActivity.class,
                new Intent().putExtra("intent_type", 0)).setup().get();
        Intent crop = new Intent(screen, ImageFilterCropActivity.class);
        // Registers a pending result for request 107, so that receiveResult below can be matched
        // to it.
        screen.startActivityForResult(crop, 107); // as the album pick result does
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("intent_path", new File(screen.getFilesDir(), "gone.jpg").getPath()));
        // The latest dialog right after the crop result is the upload's progress dialog.
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertTrue(uploading.isShowing());
        // Passes only if the failed decode dismisses the dialog rather than leaving it up.
        waitFor(() -> !uploading.isShowing());
    }

    /**
     * Server down (-999: no JSON) or refusing the token (code 0): the cached rows stay, adding
     * toasts the error or the server's text, a refused delete shows it in a dialog and keeps the
     * row; the folder chooser toasts likewise.
     */
    @Test
    public void folderScreensKeepTheCacheWhenTheServerIsDownOrRefuses() throws Exception {
        signIn();
        cacheFolder(-5, "旧相册", 0);
        // Caching both types checks that, while the server fails, the list still filters the cache
        // by type.
        cacheFolder(-6, "旧视频", 1); // cached for the video tab: not listed with pictures
        Robolectric.buildActivity(MainTabActivity.class).setup();
        String refused = "请求校验失败，请重新登录";
        // Port 0 lets the system choose a free loopback port.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request, whatever its path, gets the same code-0 body, with the text the screens
        // must show in its des field.
        refusing.createContext("/", ex -> {
            byte[] body = ("{\"code\":0,\"des\":\"" + refused + "\"}").getBytes(StandardCharsets.UTF_8);
            // Status 200, so that the refusal comes from the JSON code rather than from HTTP.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // Binding and then closing gives a port that is known to be free. Connections to it are
        // refused, as with a server that is down.
        ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        int deadPort = free.getLocalPort();
        free.close();
        try {
            // First pass: no JSON at all. Second pass: valid JSON that says no.
            for (int port : new int[]{deadPort, refusing.getAddress().getPort()}) {
                // With no JSON, the add dialog shows the app's generic query error. With a
                // refusal, it shows the server's des text.
                String expected = port == deadPort ? screenText(R.string.error_uniknown_query) : refused;
                viaProxy(port);
                // Cleared so that a toast left from the previous pass cannot satisfy the wait.
                ShadowToast.reset();
                PrivacyFolderActivity screen = Robolectric.buildActivity(PrivacyFolderActivity.class,
                        new Intent().putExtra("intent_type", 0)).setup().get();
                ListView list = screen.findViewById(R.id.listView);
                screen.findViewById(R.id.toolbar_iv_right).performClick();
                typeName("新相册");
                waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
                // Only the cached picture folder, untouched by the failed add.
                assertEquals(Arrays.asList("旧相册"), names(list));
                // Deleting is checked only against the refusing server, whose text appears in an
                // alert's message view.
                if (port != deadPort) {
                    menu(list, 0, R.id.folder_btn_delete);
                    // The message view is looked up again on each poll until the alert exists, and
                    // only then is it cast and read.
                    waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                            && refused.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
                    assertEquals(Arrays.asList("旧相册"), names(list));
                    // The refused delete leaves the database row in place, not just the list row.
                    assertEquals(1, LitePal.where("folderid = ?", "-5").find(FolderInfo.class).size());
                }
                ShadowToast.reset();
                // The folder chooser loads its list during setup and toasts its own failure text.
                Robolectric.buildActivity(ChooseFolderActivity.class, new Intent().putExtra("intent_type", 0)).setup();
                // A different resource string than the add dialog's for the dead-port case.
                String chooser = port == deadPort ? screenText(R.string.data_load_error) : refused;
                waitFor(() -> chooser.equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            // Restores direct connections even when an assertion fails, so later tests reach the
            // backend.
            viaProxy(0);
            refusing.stop(0);
        }
    }

    /** A folder row as an earlier list left it in the user's database. */
    private static void cacheFolder(int id, String name, int picType) {
        // A local row with no server counterpart. save inserts it into the signed-in user's
        // LitePal database.
        FolderInfo cached = new FolderInfo();
        cached.setFolderID(id);
        cached.setFolderName(name);
        cached.setPicType(picType);
        cached.save();
    }

    private static String screenText(int id) {
        // Looks up the app's string resource, to compare with toast text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Sends the app's backend requests through an HTTP proxy on this port (0: directly again). */
    private static void viaProxy(int port) throws Exception {
        // Reads HttpUtils' private static OkHttpClient, the client the screens' requests go
        // through.
        Field client = HttpUtils.class.getDeclaredField("client");
        client.setAccessible(true);
        ((OkHttpClient) client.get(null)).connectionPool().evictAll(); // no connection made the other way
        // 0 removes the three properties, so new connections go straight to the backend again.
        if (port == 0) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        } else {
            // JVM-wide proxy properties. The new connections then go to the given port, as the
            // test expects.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            System.setProperty("http.nonProxyHosts", ""); // "" keeps 127.* from bypassing the proxy
        }
    }

    /** The folder names in the list's rows, as shown. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Starts at 1 and stops before getCount. An adapter with only position 0 therefore gives
        // an empty list.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a new row, so the text comes from the
            // adapter's current data even when nothing has been laid out.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_folder_name)).getText().toString());
        }
        return names;
    }

    static FolderInfo folder(ListView list, int row) {
        // The same offset as names: row 0 is adapter position 1.
        return (FolderInfo) list.getAdapter().getItem(row + 1);
    }

    /** Taps the row's "more" button, then the given item of the folder menu. */
    static void menu(ListView list, int row, int item) {
        // Clicking the freshly built row's more button opens the folder popup. The item is then
        // clicked inside the latest popup window.
        list.getAdapter().getView(row + 1, null, list).findViewById(R.id.iv_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    static void typeName(String name) {
        // Expects the name dialog to be the newest dialog, so it is called right after whatever
        // opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
    }

    /** A JPEG on disk that the media store lists (as the album screen reads it). */
    static String picture(String name) throws Exception {
        // The app's external files directory, written without a storage prompt.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // A 400×300 bitmap filled with one solid color, so the file decodes as a real picture for
        // the cropper.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The columns of this cursor are _ID, TITLE, DATA and SIZE.
        final MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
        // One row, with id 1 and the file's real path and size.
        cursor.addRow(new Object[]{1, name, file.getPath(), file.length()});
        // Any query to the media authority, whatever the URI or filter, returns this same one-row
        // cursor. The other operations do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return cursor; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // The test compares this path with the path the cropper is handed.
        return file.getPath();
    }
}
