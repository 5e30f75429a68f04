/*
 * Robolectric test of four screens when no request can connect. The note list, message board,
 * feedback list and advice form each show their own error toast and keep their content. The
 * failure is made inside HttpUtils' own OkHttpClient: a reflected interceptor throws
 * ConnectException for every call, and the finally block clears it again. Toasts are counted or
 * reset between steps, so that each wait matches the step under test.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.daldaria.beifen.activity.AdviceActivity;
import com.daldaria.beifen.activity.MsgBoardActivity;
import com.daldaria.beifen.activity.MyFeedBackActivity;
import com.daldaria.beifen.activity.NotepadActivity;
import com.daldaria.beifen.util.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.Collections;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The -999 path of jobs 11-13: when the server cannot be reached, HttpUtils hands the screens a
 * body that is not JSON; they show their network error and keep what they show.
 */
public class ServerUnreachableTest extends AppTestBase {

    @Test
    public void unreachableServerShowsErrorAndKeepsRows() throws Exception {
        signIn();
        NotepadActivity notes = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        // One note is saved while the server is still reachable, so that something exists to keep.
        ListView list = notes.findViewById(R.id.notepad_list);
        notes.findViewById(R.id.toolbar_iv_right).performClick();
        NotepadAndMsgBoardTest.submit(notes, "note", "留着", R.id.dialog_input_confirm);
        waitFor(() -> list.getAdapter().getCount() == 2);
        String unknown = notes.getString(R.string.error_uniknown_query);
        // From here on, every HttpUtils call fails before reaching the network.
        unreachable(true);
        try {
            // Unlike an empty page (code 0), a failed refresh keeps the rows; a failed save adds none.
            ShadowToast.reset();
            // Called directly, as a pull to refresh would be.
            notes.onRefresh();
            waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
            notes.findViewById(R.id.toolbar_iv_right).performClick();
            NotepadAndMsgBoardTest.submit(notes, "note", "丢了", R.id.dialog_input_confirm);
            // Two toasts so far, from the refresh and the failed save, both with the same text.
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(unknown, ShadowToast.getTextOfLatestToast());
            // Header plus the one note: the refresh kept it, and the save added nothing.
            assertEquals(2, list.getAdapter().getCount());

            // The message board loads during setup and shows its own network text.
            Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
            waitFor(() -> "网络异常，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));

            ShadowToast.reset();
            // The feedback list also loads during setup and shows the generic query error.
            Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
            waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));

            AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
            ((EditText) advice.findViewById(R.id.et_advice_content)).setText("意见");
            // The right toolbar text sends the advice.
            advice.findViewById(R.id.toolbar_tv_right).performClick();
            waitFor(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            // No confirmation alert appears, and the form stays open, so the typed text is not
            // lost.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertFalse(advice.isFinishing());
        } finally {
            unreachable(false);
        }
    }

    /** Makes every request of HttpUtils fail to connect, as with the server down, or undoes it. */
    private static void unreachable(boolean on) throws Exception {
        // HttpUtils' private static client, the one the screens use.
        Field clientField = HttpUtils.class.getDeclaredField("client");
        clientField.setAccessible(true);
        // OkHttpClient's own list of application interceptors, replaced wholesale below.
        Field interceptors = OkHttpClient.class.getDeclaredField("interceptors");
        interceptors.setAccessible(true);
        // Throws before any connection is tried, with a message like a refused connection to the
        // backend.
        Interceptor refuse = chain -> {
            throw new ConnectException("Failed to connect to /127.0.0.1:18080");
        };
        // on installs only the throwing interceptor. off sets an empty list.
        interceptors.set(clientField.get(null), on ? Collections.singletonList(refuse) : Collections.emptyList());
    }
}
