package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daldaria.beifen.activity.MsgBoardActivity;
import com.daldaria.beifen.activity.NotepadActivity;
import com.daldaria.beifen.data.MsgBoardInfo;
import com.daldaria.beifen.data.NoteInfo;
import com.daldaria.beifen.view.xlist.XListViewByAutoLoad;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notepad and the message board against the server stand-in, and their paging. */
public class NotepadAndMsgBoardTest extends AppTestBase {

    @Test
    public void addEditAndDeleteNotes() {
        signIn();
        NotepadActivity activity = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        // A new user has no notes, so the first load ends in the empty-list toast.
        waitFor(() -> "暂无记事".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = activity.findViewById(R.id.notepad_list);

        activity.findViewById(R.id.toolbar_iv_right).performClick();
        submit(activity, "note", "买牛奶", R.id.dialog_input_confirm);
        // Header plus one note.
        waitFor(() -> list.getAdapter().getCount() == 2);
        activity.findViewById(R.id.toolbar_iv_right).performClick();
        submit(activity, "note", "交房租", R.id.dialog_input_confirm);
        waitFor(() -> list.getAdapter().getCount() == 3); // the pull header plus two notes
        // The newest note sits right below the header.
        assertEquals("交房租", title(list, 1));

        // List position 2 (after the header) is the older note; editing it keeps its place.
        list.performItemClick(null, 2, 2);
        // Tapping a note opens the same dialog, filled with that note's text.
        assertEquals("买牛奶", ((EditText) dialogView(activity, "note").findViewById(R.id.dialog_input_text)).getText().toString());
        submit(activity, "note", "买酸奶", R.id.dialog_input_confirm);
        waitFor(() -> "买酸奶".equals(title(list, 2)));
        assertEquals("交房租", title(list, 1));

        // Delete from the edit dialog, then by long press with confirmation.
        list.performItemClick(null, 1, 1);
        // null skips typing; the tap goes to the dialog's delete button.
        submit(activity, "note", null, R.id.dialog_input_delete);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("买酸奶", title(list, 1));
        // Calls the long-press listener directly with position 1, the remaining note, which opens
        // a confirmation alert.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagingRollsBackAndEmptyFirstPageClearsList() throws Exception {
        String uid = signIn();
        // Twenty notes, n0 to n19, created on the server before the screen loads anything.
        for (int i = 0; i < 20; i++) backend("DDXMAddNote", uid, "content", "n" + i);
        NotepadActivity activity = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        XListViewByAutoLoad list = activity.findViewById(R.id.notepad_list);
        // Header plus a full first page of 20.
        waitFor(() -> list.getAdapter().getCount() == 21);
        assertEquals("n19", title(list, 1));

        // Showing the end asks for page 1, which is empty: the message shows, the rows stay.
        list.setSelection(20);
        waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, list.getAdapter().getCount());
        // The failed page was stepped back, so the next load-more asks for page 1 again.
        backend("DDXMAddNote", uid, "content", "n20");
        activity.onLoadMore();
        waitFor(() -> list.getAdapter().getCount() == 22);
        // With 21 notes, page 0 holds n20 to n1 and page 1 holds only n0. The appended row is
        // therefore n0, although position 20 already shows n0.
        assertEquals("n0", title(list, 21));
        // Kept for deletion below, because the refresh that follows drops this row from the list.
        int oldest = ((NoteInfo) list.getAdapter().getItem(21)).getRecID();

        // Pull to refresh: page 0 replaces the list.
        pull(list);
        // Page 0 now starts with n20, and the count drops back to header plus 20.
        waitFor(() -> list.getAdapter().getCount() == 21 && "n20".equals(title(list, 1)));

        // An empty first page (code 0) clears the list and shows the server's message.
        for (int i = 1; i <= 20; i++) backend("XMDelNote", uid, "recid", "" + ((NoteInfo) list.getAdapter().getItem(i)).getRecID());
        // Then n0, the note no longer listed, so that the server holds none.
        backend("XMDelNote", uid, "recid", "" + oldest);
        ShadowToast.reset();
        pull(list);
        // Only the header is left, so the empty first page emptied the list instead of keeping the
        // old rows.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("暂无记事", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAndAdminDeleteMessage() {
        signIn();
        MsgBoardActivity activity = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_message);
        // nanoTime makes the text unique, since the board is shared by every user and every run.
        String text = "留言" + System.nanoTime();
        activity.findViewById(R.id.toolbar_iv_right).performClick();
        submit(activity, "reply", text, R.id.dialog_input_confirm);
        waitFor(() -> list.getAdapter().getCount() > 1 && text.equals(content(list, 1)));
        // A plain user's long press offers no delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // No AlertDialog appears, so a plain user's long press offers no delete confirmation.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Switches to the admin account, whose long press does offer delete.
        signIn(ADMIN);
        MsgBoardActivity admin = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        ListView adminList = admin.findViewById(R.id.listview_message);
        waitFor(() -> adminList.getAdapter().getCount() > 1 && text.equals(content(adminList, 1)));
        // The count is taken before deleting. The board may hold messages from other runs.
        int rows = adminList.getAdapter().getCount();
        adminList.getOnItemLongClickListener().onItemLongClick(adminList, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> adminList.getAdapter().getCount() == rows - 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After the delete, either the board shows no messages (2 rows before the delete means
        // header plus one), or the top message is no longer ours.
        assertTrue(rows == 2 || !text.equals(content(adminList, 1)));
    }

    @Test
    public void messageBoardLoadsNextPageAtTheEnd() throws Exception {
        String uid = signIn(), tag = "p" + System.nanoTime();
        // 21 messages, one more than a page, so that a second page exists.
        for (int i = 0; i < 21; i++) backend("XMAddMessage", uid, "content", tag + i);
        MsgBoardActivity activity = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        XListViewByAutoLoad list = activity.findViewById(R.id.listview_message);
        // Header plus the first 20.
        waitFor(() -> list.getAdapter().getCount() == 21);
        // Newest first: the last message posted is on top.
        assertEquals(tag + 20, content(list, 1));
        // Showing the end triggers the next page, which holds the oldest message.
        list.setSelection(20);
        waitFor(() -> list.getAdapter().getCount() > 21);
        assertEquals(tag + 0, content(list, 21));
    }

    private static String content(ListView list, int position) {
        // Reads the adapter item's content, not a view, so no layout is needed.
        return ((MsgBoardInfo) list.getAdapter().getItem(position)).getContent();
    }

    /** Drags the list down past the refresh height and lets go. */
    private static void pull(ListView list) {
        while (list.getFirstVisiblePosition() > 0) list.scrollListBy(-200);
        // Lets the scroll settle before the drag starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y 10, a move to y 400, and up there: a 390-pixel drag. All three events carry
        // the same time.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** Posts a form to the server stand-in as the app would, signed for the user. */
    private static String backend(String name, String uid, String... fields) throws Exception {
        // The same timestamp goes into the body and into the signature.
        String ts = "" + System.currentTimeMillis();
        // Authenticates the request as the given user with a token that SignUtil computes from the
        // timestamp and the uid.
        StringBuilder body = new StringBuilder("userid=" + uid + "&timestamp=" + ts + "&token=" + com.daldaria.beifen.util.SignUtil.sign(ts, uid));
        // fields alternates name and value, so it needs an even count. Values are URL-encoded as
        // UTF-8.
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
        // Each backend call is a POST to /<name>.ashx on the local server.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/" + name + ".ashx").openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // Reading the reply completes the request, so the change is made before the screen loads.
        // Returns the raw body.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static View dialogView(android.support.v4.app.FragmentActivity activity, String tag) {
        // Runs pending main-thread work first, so that the dialog fragment has been added and has
        // a view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Finds the shown input dialog by its tag and returns its content view.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Types text (if given) into the open input dialog and taps the given button. */
    static void submit(android.support.v4.app.FragmentActivity activity, String tag, String text, int button) {
        View view = dialogView(activity, tag);
        // With null text, the field keeps whatever it holds, such as the text of the note being
        // edited.
        if (text != null) ((EditText) view.findViewById(R.id.dialog_input_text)).setText(text);
        view.findViewById(button).performClick();
        // Runs the click's posted work, so the request has been started before the caller waits.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String title(ListView list, int position) {
        // The NoteInfo at that adapter position. Position 0 is the header.
        return ((NoteInfo) list.getAdapter().getItem(position)).getTitle();
    }
}
