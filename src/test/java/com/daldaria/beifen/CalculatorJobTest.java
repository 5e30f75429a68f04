/*
 * Tests the calculator screen in each mode the tests open it with. These are first password
 * setting from the start screen, the lock screen with no intent_type, and intent types 2, 3 and 4
 * for setting the fake password, changing it and changing the calculator password. Keys are
 * pressed by finding views tagged with each character, so a string such as "12+3=" is typed key by
 * key. assertOpensVault expects exactly one started screen, the main tab, and the calculator
 * finishing. Other tests show the true and fake passwords switching the stored user id and the
 * LitePal data the vault reads, and run arithmetic cases, including error inputs and chaining
 * after "=".
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.activity.CalcActivity;
import com.daldaria.beifen.activity.MainTabActivity;
import com.daldaria.beifen.activity.StartActivity;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.FolderInfo;
import com.daldaria.beifen.data.UserInfo;
import com.daldaria.beifen.openudid.DeviceIdHelper;

import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The calculator, its lock and password setting; the space switch and arithmetic rules. */
public class CalculatorJobTest extends AppTestBase {

    @Before
    public void noVaultShown() {
        // A vault screen left by another test of this sandbox would count as already shown.
        ReflectionHelpers.setStaticField(MainTabActivity.class, "instance", null);
    }

    @Test
    public void calculatesSetsPasswordsAndUnlocks() {
        // First password, from the start screen: typed, "=", typed again, "=" opens the vault
        // under the device id and closes the start screen.
        prefs().edit().putBoolean("key_is_agreement", true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.start_calc).performClick();
        CalcActivity set = Robolectric.buildActivity(CalcActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        type(set, "1234=");
        assertEquals("请再次输入密码并按“=”确认", text(set, R.id.calc_hint));
        type(set, "1234=");
        // The device id is read from the same helper after setting, to compare with the ids stored
        // for both the true and the current user.
        DeviceIdHelper.init(set);
        String trueId = DeviceIdHelper.getDeviceId();
        assertEquals("1234", prefs().getString(Constants.localPwd, ""));
        assertEquals(trueId, prefs().getString(Constants.userIdTrue, ""));
        assertEquals(trueId, prefs().getString(Constants.userId, ""));
        assertOpensVault(set);
        assertTrue(start.isFinishing());

        // The lock screen calculates and keeps a history row; the password then "=" unlocks.
        CalcActivity lock = open(-1);
        type(lock, "12+3=");
        assertEquals("15", text(lock, R.id.calc_result));
        ListView history = lock.findViewById(R.id.calc_record_list);
        assertEquals(1, history.getAdapter().getCount());
        // getView with no recycled view builds the row, so its text can be read without the list
        // laying out children.
        TextView row = history.getAdapter().getView(0, null, history).findViewById(R.id.text_short_calc);
        assertEquals("12+3=15", row.getText().toString());
        type(lock, "1234=");
        assertOpensVault(lock);

        // Changing the calculator password (4): two different entries are refused first.
        CalcActivity change = open(4);
        type(change, "4321=");
        type(change, "4322=");
        assertEquals("两次输入不一致，请重新设置", text(change, R.id.calc_hint));
        // After the mismatch, the pair 4321=4321= typed in one go is accepted.
        type(change, "4321=4321=");
        assertEquals("4321", prefs().getString(Constants.localPwd, ""));
        assertTrue(change.isFinishing());

        // Setting the fake password (2) makes the fake user; changing it (3) keeps that user.
        CalcActivity fake = open(2);
        type(fake, "4321=");
        // The fake password may not equal the calculator password, which is now 4321, so this
        // entry is refused with a hint.
        assertEquals("计算器密码与伪装密码不能相同，请重新输入", text(fake, R.id.calc_hint));
        type(fake, "5678=5678=");
        assertEquals("5678", prefs().getString(Constants.localFakePwd, ""));
        // The new fake user id is the true id with _fake appended.
        assertEquals(trueId + "_fake", prefs().getString(Constants.userIdFake, ""));
        assertEquals(Activity.RESULT_OK, shadowOf(fake).getResultCode());
        // Replacing userIdFake with f1 before type 3 shows that changing the fake password leaves
        // an existing fake user id alone.
        prefs().edit().putString(Constants.userIdFake, "f1").commit();
        type(open(3), "8765=8765=");
        assertEquals("8765", prefs().getString(Constants.localFakePwd, ""));
        assertEquals("f1", prefs().getString(Constants.userIdFake, ""));
    }

    @Test
    public void truePasswordAndFakePasswordOpenSeparateSpaces() {
        String trueId = signIn();
        String fakeId = trueId + "_f";
        // The fake password 99 and fake id are stored directly; signIn already stored the true
        // password 1234.
        prefs().edit().putString(Constants.localFakePwd, "99").putString(Constants.userIdFake, fakeId).commit();
        FolderInfo folder = new FolderInfo();
        folder.setFolderName("true space");
        folder.save();

        CalcActivity lock = open(-1);
        type(lock, "99=");
        assertEquals(fakeId, prefs().getString(Constants.userId, ""));
        assertOpensVault(lock);
        // In the fake space the folder saved in the true space is not found, and its UserInfo row
        // starts at NEW_USER_AVAILABLE, so the fake user has separate data.
        assertEquals(0, LitePal.order("id").find(FolderInfo.class).size());
        assertEquals(CalcActivity.NEW_USER_AVAILABLE, LitePal.findFirst(UserInfo.class).getAvailable());
        FolderInfo fakeFolder = new FolderInfo();
        fakeFolder.setFolderName("fake space");
        fakeFolder.save();

        lock = open(-1);
        type(lock, "1234=");
        assertEquals(trueId, prefs().getString(Constants.userId, ""));
        assertOpensVault(lock);
        // Back in the true space only its own folder is found, not the one saved while in the fake
        // space.
        assertEquals(1, LitePal.order("id").find(FolderInfo.class).size());
        assertEquals("true space", LitePal.findFirst(FolderInfo.class).getFolderName());
    }

    @Test
    public void arithmetic() {
        signIn();
        CalcActivity calc = open(-1);
        // All cases are typed one after another on the same screen, so their order matters:
        // "C1−3=" gives −2, "×4=" goes on from −2 to −8, and "7=" starts fresh at 7; "2−3×4="
        // giving −10 shows × is applied before −.
        String[][] cases = {
                {"2−3×4=", "−10"}, {"8÷4÷2=", "1"}, {"C−3+5=", "2"}, {"1÷3=", "0.3333333333"},
                {"0.1+0.2=", "0.3"}, {"5÷0=", "错误"}, {"1..2+1=", "错误"}, {"×3=", "错误"},
                // After "=", an operator goes on from the result, a digit starts anew.
                {"C1−3=", "−2"}, {"×4=", "−8"}, {"7=", "7"}};
        for (String[] c : cases) {
            type(calc, c[0]);
            // The typed keys are the failure message, naming the failing case.
            assertEquals(c[0], c[1], text(calc, R.id.calc_result));
        }
    }

    private static CalcActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalcActivity.class);
        // A negative type leaves the extra out, as for the lock screen.
        if (type >= 0) intent.putExtra("intent_type", type);
        return Robolectric.buildActivity(CalcActivity.class, intent).setup().get();
    }

    private static void type(Activity calc, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each character must match a key's view tag exactly, so the cases use the ×, ÷ and −
            // signs rather than ASCII ones.
            calc.getWindow().getDecorView().findViewWithTag(keys.substring(i, i + 1)).performClick();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertOpensVault(Activity calc) {
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // A second started screen would mean the vault had been opened twice.
        assertNull(shadowOf(calc).getNextStartedActivity());
        assertTrue(calc.isFinishing());
    }
}
