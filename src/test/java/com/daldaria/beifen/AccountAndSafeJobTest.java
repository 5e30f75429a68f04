/*
 * Drives the account-and-safety screen through Robolectric, opening it from the account screen. It
 * checks the phone row, the fake-account and calculator-password rows, and the capture and shake
 * switches against the stored preferences and the row texts. Each child screen is built from the
 * intent the safety screen started. Its result is handed back with receiveResult, so the safety
 * screen refreshes as if the child had returned. A second test marks the current user as the fake
 * one and expects each guarded row to refuse with a toast and start nothing.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldaria.beifen.activity.AccountActivity;
import com.daldaria.beifen.activity.AccountAndSafeActivity;
import com.daldaria.beifen.activity.CalcActivity;
import com.daldaria.beifen.activity.PhoneNumActivity;
import com.daldaria.beifen.application.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Account and safety, reached from the account tab. */
public class AccountAndSafeJobTest extends AppTestBase {

    @Test
    public void phoneFakePasswordAndSwitches() {
        signIn();
        // The camera permission is granted before the screen starts, so the capture switch below
        // is tested on the path where the permission is already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.account_safe).performClick();
        // The safety screen is built from the very intent the account screen started, so whatever
        // that intent carries reaches it as it would in the app.
        AccountAndSafeActivity safe = Robolectric.buildActivity(AccountAndSafeActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        ShadowActivity shadow = shadowOf(safe);
        assertEquals("设置手机号", text(safe, R.id.tv_phone_statu));

        // Phone number: a wrong number is refused; a right one is stored and shown masked.
        safe.findViewById(R.id.rl_phone).performClick();
        // The phone screen is started for a result; keeping its intent lets receiveResult below
        // match the reply to this request.
        Intent phoneIntent = shadow.getNextStartedActivityForResult().intent;
        PhoneNumActivity phone = Robolectric.buildActivity(PhoneNumActivity.class, phoneIntent).setup().get();
        ((EditText) phone.findViewById(R.id.phonenum_edit)).setText("1381234");
        phone.findViewById(R.id.phonenum_ok).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.isFinishing());
        ((EditText) phone.findViewById(R.id.phonenum_edit)).setText("13812345678");
        phone.findViewById(R.id.phonenum_ok).performClick();
        // The eleven-digit number is already stored under phone_num before the result is passed
        // back.
        assertEquals("13812345678", prefs().getString("phone_num", ""));
        // Hands the phone screen's result code and intent to the safety screen, which then shows
        // the number with its middle four digits masked, so 13812345678 becomes 138****5678.
        shadow.receiveResult(phoneIntent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        assertEquals("138****5678", text(safe, R.id.tv_masked_phone));
        assertEquals("修改手机号", text(safe, R.id.tv_phone_statu));

        // Fake account and calculator password open the calculator in their modes; setting the
        // password without a fake account (type 2) makes the row offer changing the fake one.
        safe.findViewById(R.id.rl_fake_account).performClick();
        // The fake-account row starts the calculator in intent_type 3 without asking for a result.
        assertEquals(3, calc(shadow.getNextStartedActivity()));
        safe.findViewById(R.id.rl_calc_password).performClick();
        // With no fake account yet, the calculator-password row asks for a result and opens the
        // calculator in intent_type 2.
        Intent pwdIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(2, calc(pwdIntent));
        // An OK result with no data is enough for the screen to change the fake-account row's
        // text.
        shadow.receiveResult(pwdIntent, Activity.RESULT_OK, null);
        assertEquals("修改伪装密码", text(safe, R.id.tv_fake_account_statu));
        safe.findViewById(R.id.rl_calc_password).performClick();
        // After that result, the same row opens the calculator in intent_type 4 instead.
        assertEquals(4, calc(shadow.getNextStartedActivity()));

        // Capture (camera granted) and shake switches store their values.
        safe.findViewById(R.id.rl_capture).performClick();
        safe.findViewById(R.id.rl_shake).performClick();
        assertTrue(prefs().getBoolean("intent_is_capture", false));
        assertTrue(prefs().getBoolean("shake_to_calc", false));
        assertTrue(SettingsJobTest.isOn((ImageView) safe.findViewById(R.id.iv_capture)));
        assertTrue(SettingsJobTest.isOn((ImageView) safe.findViewById(R.id.iv_shake)));
        safe.findViewById(R.id.rl_capture).performClick();
        safe.findViewById(R.id.rl_shake).performClick();
        // The defaults passed here are true, so a missing key would fail the check; only a stored
        // false passes.
        assertFalse(prefs().getBoolean("intent_is_capture", true));
        assertFalse(prefs().getBoolean("shake_to_calc", true));
        assertFalse(SettingsJobTest.isOn((ImageView) safe.findViewById(R.id.iv_shake)));
    }

    @Test
    public void fakeSpaceCannotChangePhoneOrPasswords() {
        String uid = signIn();
        // Storing the signed-in id as userIdFake makes the current space the fake one.
        prefs().edit().putString(Constants.userIdFake, uid).commit();
        AccountAndSafeActivity safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        for (int row : new int[]{R.id.rl_phone, R.id.rl_fake_account, R.id.rl_calc_password}) {
            // Reset per row so each assertion sees the toast of this click, not one left from the
            // previous row.
            ShadowToast.reset();
            safe.findViewById(row).performClick();
            assertEquals("当前空间不支持此操作", ShadowToast.getTextOfLatestToast());
        }
        // None of the three clicks may have started another screen.
        assertNull(shadowOf(safe).getNextStartedActivity());
    }

    /**
     * Asserts that the intent targets CalcActivity and returns its intent_type, or -1 when the
     * extra is missing.
     */
    private static int calc(Intent intent) {
        assertEquals(CalcActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("intent_type", -1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
