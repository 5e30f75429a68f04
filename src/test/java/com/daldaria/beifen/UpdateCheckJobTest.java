/*
 * Tests the settings screen's update check with the installed version code forced through the
 * package manager shadow. start() signs in, sets that code and builds the settings activity into
 * the field that check() and the second test use, so it must run first. VersionService is
 * registered for bindService, so a bind from the screen receives that service's binder. For a
 * newer version the test follows the offer dialog, the progress dialog, the 100 KB file and the
 * install intent.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldaria.beifen.activity.SettingActivity;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.service.VersionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings' update check against XMGetVersion and the new version's download. */
public class UpdateCheckJobTest extends AppTestBase {

    /**
     * Set by start() and read by check() and the second test.
     */
    private SettingActivity settings;

    @Test
    public void newerVersionIsOfferedAndDownloaded() {
        // One below the latest version code, so the check finds a newer one.
        Application app = start(latest() - 1);
        VersionService service = Robolectric.buildService(VersionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VersionService.class), service.onBind(null));

        AlertDialog offer = check();
        assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
        // The message lists the new version's notes, one per line.
        assertEquals("1.修复已知问题\n2.优化上传速度\n", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run, so the progress dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在下载", shadowOf(progress).getTitle().toString());
        assertEquals(VersionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The progress dialog closes when the download ends, so the final label and bar are read
        // afterwards.
        waitFor(() -> !progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.update_progress_text)).getText().toString());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress_bar)).getProgress());
        File apk = new File(Constants.imageDir, "update.apk");
        // 100 * 1024 = 102400 bytes is the full file the download must leave.
        assertEquals(100 * 1024, apk.length());
        Intent[] install = new Intent[1];
        // Other activities may have been started first, so the queue is drained until an
        // ACTION_VIEW intent appears.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        });
        // The install intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }

    /** The same version or one older than installed is no update: a toast, no dialog. */
    @Test
    public void sameOrOlderVersionShowsNoDialog() {
        start(latest());
        // Toast count before the click, so only a new toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        settings.findViewById(R.id.rl_check_update).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // The loading dialog is still the latest one, so no offer dialog followed it.
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertFalse(loading.isShowing());
    }

    private static int latest() {
        // The server's latest version code, or 2 when server is null.
        return server != null ? server.latestVersion : 2;
    }

    /** Opens the settings with the given installed version code. */
    private Application start(int versionCode) {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        // Writes versionCode into the package info Robolectric keeps, so the screen reads it as
        // the installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return app;
    }

    /** Taps "check for updates" and returns the dialog shown after the loading one. */
    private AlertDialog check() {
        settings.findViewById(R.id.rl_check_update).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Compares identity: the wait ends once a different dialog is the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != loading);
        assertFalse(loading.isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
