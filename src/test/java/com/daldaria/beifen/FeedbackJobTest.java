/*
 * Two flows through the feedback screens, each starting from signIn. The first opens help, checks
 * the advice link, and opens the user's empty feedback list. It then submits advice from
 * AdviceActivity and, after RESULT_OK goes back to MyFeedBackActivity, expects the list to reload
 * with that one entry. The second reaches AdviceActivity from settings, where the screen opens
 * with its input area hidden and its text preset. After two confirmation dialogs it checks that
 * the stored credentials are blank, that both screens finish and that a launcher intent starts.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daldaria.beifen.activity.AdviceActivity;
import com.daldaria.beifen.activity.HelpAndFeedbackActivity;
import com.daldaria.beifen.activity.MyFeedBackActivity;
import com.daldaria.beifen.activity.SettingActivity;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.MsgBoardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Advice, my feedback list and the disable-app confirmation. */
public class FeedbackJobTest extends AppTestBase {

    @Test
    public void submitAdviceAndSeeItInMyFeedback() {
        signIn();
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class,
                new Intent().putExtra("intent_url", "http://app.example/help.html")).setup().get();
        help.findViewById(R.id.advice_layout).performClick();
        // getNextStartedActivity consumes each intent, so the later call on help returns the one
        // started by the toolbar button.
        assertEquals(AdviceActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // A new user has no feedback yet: the server's message shows and the list is empty.
        help.findViewById(R.id.toolbar_tv_right).performClick();
        MyFeedBackActivity mine = Robolectric.buildActivity(MyFeedBackActivity.class,
                shadowOf(help).getNextStartedActivity()).setup().get();
        ListView list = mine.findViewById(R.id.feedback_list);
        // The list fills from a server reply, so the test polls for the toast rather than checking
        // at once.
        waitFor(() -> "暂无反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());

        mine.findViewById(R.id.toolbar_iv_right).performClick();
        // This screen is started for a result, so its intent is kept to deliver RESULT_OK back to
        // the list later.
        Intent adviceIntent = shadowOf(mine).getNextStartedActivityForResult().intent;
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class, adviceIntent).setup().get();
        View submit = advice.findViewById(R.id.toolbar_tv_right);
        // Submit stays disabled until text is entered.
        assertFalse(submit.isEnabled());
        ((EditText) advice.findViewById(R.id.et_advice_content)).setText("希望支持夜间模式");
        ((EditText) advice.findViewById(R.id.et_phone)).setText("13800000000");
        submit.performClick();
        // The success dialog appears only after the server answers, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提交成功，感谢您的反馈", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, which finishes the screen with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(advice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());

        // Delivering the result makes the list fetch again; the count reaches 1 once the new entry
        // returns.
        shadowOf(mine).receiveResult(adviceIntent, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("希望支持夜间模式", ((MsgBoardInfo) list.getAdapter().getItem(0)).getContent());
    }

    @Test
    public void disableAppAfterConfirmationSignsOut() {
        signIn();
        // A second local password is stored so the test can check that it is cleared as well.
        prefs().edit().putString(Constants.localFakePwd, "5678").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_advice).performClick();
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, advice.findViewById(R.id.ll_input).getVisibility());
        assertEquals(advice.getString(R.string.tip_recover_accoount_1),
                ((EditText) advice.findViewById(R.id.et_advice_content)).getText().toString());

        advice.findViewById(R.id.toolbar_tv_right).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(advice.getString(R.string.tip_is_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog follows the first one's click, possibly after a server call, so the
        // test waits until the latest dialog is a different one.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog deleting = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(advice.getString(R.string.tip_is_deleting), shadowOf(deleting).getMessage().toString());
        deleting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The values are set to empty strings rather than removed: with a null default, a removed
        // key would fail these checks.
        assertEquals("", prefs().getString(Constants.userId, null));
        assertEquals("", prefs().getString(Constants.localPwd, null));
        assertEquals("", prefs().getString(Constants.localFakePwd, null));
        assertTrue(advice.isFinishing() && settings.isFinishing());
        Intent relaunch = shadowOf(advice).getNextStartedActivity();
        // Because of the launcher category, the relaunch goes back to the app's entry screen.
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
