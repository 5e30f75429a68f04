/*
 * Drives the settings screen under Robolectric. Each row click is followed by taking the intent
 * the activity started from its shadow, building the target activity from that intent, acting on
 * it, and, for rows started for a result, feeding the result back with receiveResult so the
 * settings screen relabels itself. The steps share state through the preferences returned by
 * prefs(), which later assertions read to see what a row stored. Logout at the end of the first
 * test relaunches the launcher alias picked at its start, so the icon step must come first. The
 * second test seeds a preference, permissions and a file before building the activity, so the
 * switches and cache size it checks reflect them.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldaria.beifen.activity.ChangeAppnameActivity;
import com.daldaria.beifen.activity.PicRecoverActivity;
import com.daldaria.beifen.activity.PickColorActivity;
import com.daldaria.beifen.activity.SecretOperationActivity;
import com.daldaria.beifen.activity.SettingActivity;
import com.daldaria.beifen.activity.SkinSelectActivity;
import com.daldaria.beifen.activity.SoundSelectActivity;
import com.daldaria.beifen.activity.WebViewActivity;
import com.daldaria.beifen.application.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The settings screen's rows and the values its toggles store. */
public class SettingsJobTest extends AppTestBase {

    @Test
    public void settingsRowsChangeIconSoundSkinAndLeadOn() {
        // Signs in before the screen is built, so logout later has a user id and local password to
        // blank.
        signIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(settings);

        // Launcher icon: pick the third entry; only that alias stays enabled and is remembered.
        settings.findViewById(R.id.rl_app_name).performClick();
        // The icon screen is built from the exact intent the settings row started, so any extras
        // the row passes reach it.
        ChangeAppnameActivity change = Robolectric.buildActivity(ChangeAppnameActivity.class, shadow.getNextStartedActivity()).setup().get();
        ListView icons = change.findViewById(R.id.content_list);
        // Position 2 is the third list entry; both position and id are passed as 2.
        icons.performItemClick(null, 2, 2);
        change.findViewById(R.id.toolbar_tv_right).performClick();
        // Class name of the alias that entry selects; the assertions below read enabled states
        // from the package manager Robolectric keeps.
        String chosen = "com.daldaria.beifen.activity.LuncherActivity3";
        PackageManager pm = change.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(change, chosen)));
        // chosen.replace("3", "") yields "com.daldaria.beifen.activity.LuncherActivity", the base
        // alias, which must be disabled along with StartActivity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(change, chosen.replace("3", ""))));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(change, "com.daldaria.beifen.activity.StartActivity")));
        // The choice is also persisted under launcher_classname, and logout at the end relaunches
        // this class.
        assertEquals(chosen, prefs().getString("launcher_classname", ""));
        // Confirming finishes the icon screen; click() idles the main looper so the button's
        // posted work has run before isFinishing is read.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        // Click sound: the third sample and vibration are stored; the row shows the sound's name.
        settings.findViewById(R.id.rl_sound).performClick();
        // getNextStartedActivityForResult keeps the request intent so the sound screen's result
        // can be delivered back with receiveResult below.
        Intent soundIntent = shadow.getNextStartedActivityForResult().intent;
        SoundSelectActivity sound = Robolectric.buildActivity(SoundSelectActivity.class, soundIntent).setup().get();
        sound.findViewById(R.id.rl_sound3).performClick();
        sound.findViewById(R.id.rl_vibrate).performClick();
        // rl_sound3 stores soundType 3; the default 0 would mean the key was never written.
        assertEquals(3, prefs().getInt("soundType", 0));
        assertTrue(prefs().getBoolean("is_vibrate", false));
        // The row's label is checked only after this result is delivered, so the relabel happens
        // on result delivery.
        shadow.receiveResult(soundIntent, shadowOf(sound).getResultCode(), null);
        assertEquals("(噗噗)", ((TextView) settings.findViewById(R.id.sound_text)).getText().toString());

        // Skin: the custom row with no colour yet goes through the colour picker.
        settings.findViewById(R.id.rl_skin).performClick();
        Intent skinIntent = shadow.getNextStartedActivityForResult().intent;
        SkinSelectActivity skin = Robolectric.buildActivity(SkinSelectActivity.class, skinIntent).setup().get();
        // With no saved colour, tapping the custom row starts the colour picker for a result
        // instead of applying a skin at once.
        skin.findViewById(R.id.rl_week_num).performClick();
        Intent pickIntent = shadowOf(skin).getNextStartedActivityForResult().intent;
        PickColorActivity pick = Robolectric.buildActivity(PickColorActivity.class, pickIntent).setup().get();
        ((SeekBar) pick.findViewById(R.id.pickcolor_red)).setProgress(200);
        ((SeekBar) pick.findViewById(R.id.pickcolor_green)).setProgress(100);
        ((SeekBar) pick.findViewById(R.id.pickcolor_blue)).setProgress(50);
        // The seek bars were set to red 200, green 100, blue 50, so OK should yield Color.rgb(200,
        // 100, 50), which is 0xFFC86432.
        pick.findViewById(R.id.pickcolor_ok).performClick();
        // Only once the picker's result reaches the skin screen are skinType and skinSelectColor
        // stored.
        shadowOf(skin).receiveResult(pickIntent, shadowOf(pick).getResultCode(), null);
        int custom = Color.rgb(200, 100, 50);
        // 99 marks the custom skin type.
        assertEquals(99, prefs().getInt("skinType", 0));
        assertEquals(custom, prefs().getInt("skinSelectColor", 0));
        shadow.receiveResult(skinIntent, shadowOf(skin).getResultCode(), null);
        // After the skin screen's result reaches settings, the swatch background is a
        // ColorDrawable of the picked colour.
        assertEquals(custom, ((ColorDrawable) settings.findViewById(R.id.skinColorView).getBackground()).getColor());

        // Recover popup, secret operations, web pages and share.
        settings.findViewById(R.id.rl_recover).performClick();
        // The recover row opens a popup window, not an activity, so its content is reached through
        // the application shadow's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rl_recover_del_pro).performClick();
        Intent recover = shadow.getNextStartedActivity();
        assertEquals(PicRecoverActivity.class.getName(), recover.getComponent().getClassName());
        // The delete-protection entry passes intent_type 1; the default -1 would mean the extra is
        // missing.
        assertEquals(1, recover.getIntExtra("intent_type", -1));
        settings.findViewById(R.id.rl_secret).performClick();
        assertEquals(SecretOperationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.rl_privacy_rule).performClick();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The privacy row opens the web view with the privacy rule page in intent_url.
        assertEquals("http://app.example/rule_ys.html", web.getStringExtra("intent_url"));
        settings.findViewById(R.id.rl_share).performClick();
        // Share starts a chooser, so the send intent is taken from its EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("小明私密相册 - 伪装成计算器的私人云盘", share.getStringExtra(Intent.EXTRA_TEXT));

        // Logout clears the user and passwords and returns to the chosen launcher entry.
        settings.findViewById(R.id.rl_logout).performClick();
        // After confirming, the user id and local password hold empty strings; the null default
        // would fail the check if either key were removed instead.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString(Constants.userId, null));
        assertEquals("", prefs().getString(Constants.localPwd, null));
        assertTrue(settings.isFinishing());
        // The relaunch goes to the alias picked at the start, not to StartActivity, which the icon
        // step disabled.
        assertEquals(chosen, shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void togglesStoreTheirValuesAndCacheIsCleared() throws Exception {
        signIn();
        // Delete-original is seeded on before the screen is built, so its switch must start in the
        // on state.
        prefs().edit().putBoolean("is_del_pic", true).commit();
        // With camera and microphone already granted, the shoot toggle can turn on directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File junk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "junk.bin");
        // 4096 bytes in the files folder give the cache size something to count and the clear step
        // something to delete.
        Files.write(junk.toPath(), new byte[4096]);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ImageView delPic = settings.findViewById(R.id.pic_del_image), shoot = settings.findViewById(R.id.shoot_image);
        assertTrue(isOn(delPic));
        assertFalse(isOn(shoot));

        // Delete-original: off at once; on only after confirming.
        settings.findViewById(R.id.rl_delete_pic).performClick();
        // Turning delete-original off needs no dialog; the default true makes this fail unless
        // false was actually stored.
        assertFalse(prefs().getBoolean("is_del_pic", true));
        settings.findViewById(R.id.rl_delete_pic).performClick();
        // Cancelling the confirmation leaves it off.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("is_del_pic", true));
        settings.findViewById(R.id.rl_delete_pic).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("is_del_pic", false));
        assertTrue(isOn(delPic));

        // Spy shoot: with camera and microphone granted it turns on (with its tip), then off.
        settings.findViewById(R.id.rl_shoot).performClick();
        assertTrue(prefs().getBoolean("is_open_shoot", false));
        assertTrue(isOn(shoot));
        // Turning shoot on shows a tip dialog whose message is the shoot_tip_message string.
        assertEquals(settings.getString(R.string.shoot_tip_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        settings.findViewById(R.id.rl_shoot).performClick();
        assertFalse(prefs().getBoolean("is_open_shoot", true));
        assertFalse(isOn(shoot));

        // Cache: the size counts the files folder; clearing empties it and the label.
        TextView size = settings.findViewById(R.id.cache_size_text);
        // Only non-emptiness is checked, as the formatted size text is not fixed here.
        assertFalse(size.getText().toString().isEmpty());
        settings.findViewById(R.id.rl_clear_cache).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Clearing completes asynchronously; the "缓存已清除" toast marks the end, so the file and
        // label checks wait for it.
        waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(junk.exists());
        assertEquals("", size.getText().toString());
    }

    /**
     * Clicks a dialog button, then idles the main looper so work the click posted (dismissal,
     * preference writes, activity starts) has run before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The on and off icons of each switch are aliases of switch_open and switch_close. */
    static boolean isOn(ImageView view) {
        // Compares constant states rather than Drawable instances: each getDrawable call returns a
        // new Drawable, but drawables from the same resource share one constant state.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(R.drawable.switch_open).getConstantState();
    }
}
