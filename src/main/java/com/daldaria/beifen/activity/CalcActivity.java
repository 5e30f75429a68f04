/*
 * Shows a working calculator whose "=" key also acts as the password gate for the app's spaces.
 * onCreate reads intent_type into type, findById builds the keypad and record list, and loadSound
 * prepares key feedback. Each key press runs onKey, which grows the shared input buffer until "="
 * hands it to onEquals. On the lock screen onEquals compares the text with the stored passwords
 * and calls openSpace, or else evaluates it with calculate and saves a RecordInfo. In the setting
 * modes it goes to setPassword, which keeps firstPwd between two "=" presses; openSpace and
 * saveCapture both switch LitePal to a per-user database named "xm_safe" plus the user id.
 */
package com.daldaria.beifen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.RecordAdapter;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.CaptureInfoDB;
import com.daldaria.beifen.data.RecordInfo;
import com.daldaria.beifen.data.UserInfo;
import com.daldaria.beifen.openudid.DeviceIdHelper;
import com.daldaria.beifen.util.PhotoCamera;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.litepal.LitePal;
import org.litepal.LitePalDB;

/**
 * The calculator the app shows, and its lock. Without intent_type it is the lock screen: the
 * stored password then "=" opens the true space, the fake password the fake space, anything else is
 * calculated. intent_type 0 sets the first password, 2 sets and 3 changes the fake password, 4
 * changes the calculator password; each is typed, "=", typed again, "=".
 */
public class CalcActivity extends BaseActivity {

    /**
     * Free space of a new account in KB (1 GB); the backend stand-in starts each user with the
     * same figure.
     */
    public static final long NEW_USER_AVAILABLE = 1048576;
    /** Key labels, four to a row; "=" takes the last row alone. */
    private static final String KEYS = "789÷456×123−.0C+=";
    /**
     * Operators are the typographic minus, times and divide signs, not ASCII ones, so every check
     * here and the patterns in calculate match only these characters.
     */
    private static final String OPS = "+−×÷";

    private TextView inputText, resultText, hintText;
    private ListView recordList;
    private RecordAdapter adapter;
    private StringBuilder input = new StringBuilder();
    /** -1 is the lock screen. */
    private int type;
    /** The first entry of a password being set; null until then. */
    private String firstPwd;
    /** True after "=", so the next digit starts a new expression. */
    private boolean done;
    /**
     * Preference value used as an index into the sample table in loadSound; 0 means silent.
     */
    private int soundType;
    /**
     * Playback rate passed to SoundPool.play; only sound type 4 raises it.
     */
    private float soundRate = 1f;
    /**
     * Stays null when no sample is loaded, which is why play and release are both guarded.
     */
    private SoundPool soundPool;
    private int soundId;
    private boolean vibrate;
    /**
     * Created only on the lock screen when capture is switched on; onEquals skips the camera while
     * it is null.
     */
    private PhotoCamera photoCamera;

    private void findById() {
        inputText = findViewById(R.id.calc_input);
        resultText = findViewById(R.id.calc_result);
        hintText = findViewById(R.id.calc_hint);
        recordList = findViewById(R.id.calc_record_list);
        // Records are listed newest first, matching addItem(0, ...) for new results in onEquals.
        adapter = new RecordAdapter(mContext, LitePal.order("id desc").find(RecordInfo.class));
        recordList.setAdapter(adapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped row's result becomes the input.
                adapter.setSelectedPosition(position);
                input.setLength(0);
                input.append(adapter.getItems().get(position).getCalcResult());
                // With done set, the next digit replaces this value while an operator continues
                // from it, as onKey decides.
                done = true;
                inputText.setText(input);
            }
        });

        // The "=" key takes the skin colour as its background and the operators take it as their
        // text colour; with no stored choice the primary colour is used.
        int skinColor = mPreferences.getInt("skinSelectColor", getResources().getColor(R.color.colorPrimary));
        LinearLayout keys = findViewById(R.id.calc_keys);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            // Each row gets height 0 and weight 1, so the five rows built from the 17 labels share
            // the height equally, and keys share a row's width the same way.
            if (i % 4 == 0) {
                row = new LinearLayout(mContext);
                keys.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            final String label = KEYS.substring(i, i + 1);
            Button key = new Button(mContext);
            key.setText(label);
            key.setTag(label);
            key.setTextSize(24);
            if (label.equals("=")) {
                key.setBackgroundColor(skinColor);
                key.setTextColor(Color.WHITE);
            } else if (OPS.contains(label)) {
                key.setTextColor(skinColor);
            }
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(label);
                }
            });
            row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // Only the setting modes show a hint; later hints come from setPassword.
        if (type == 0 || type == 4) hintText.setText(R.string.calc_hint_set_pwd);
        else if (type == 2 || type == 3) hintText.setText(R.string.calc_hint_set_fake_pwd);
        else hintText.setVisibility(View.GONE);
    }

    /**
     * Loads the sample of "soundType" as SoundSelectActivity plays it: 0 none, 4 is 3's sample at
     * rate 1.5.
     */
    private void loadSound() {
        soundType = mPreferences.getInt("soundType", 1);
        vibrate = mPreferences.getBoolean("is_vibrate", false);
        // Index 0 is a placeholder so that the table lines up with the soundType values.
        int[] raws = {0, R.raw.xbmc_quick, R.raw.tiny_button_push, R.raw.p_ffft, R.raw.p_ffft,
                R.raw.calculator1, R.raw.tap1, R.raw.click5};
        // Values outside 1 to 7 leave soundPool null and the keys silent.
        if (soundType > 0 && soundType < raws.length) {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            soundId = soundPool.load(this, raws[soundType], 1);
            if (soundType == 4) soundRate = 1.5f;
        }
    }

    private void onKey(String key) {
        // Feedback plays before the key is handled, for every key including "=".
        if (soundPool != null) soundPool.play(soundId, 1f, 1f, 0, 0, soundRate);
        if (vibrate) ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);

        if (key.equals("C")) {
            input.setLength(0);
            resultText.setText("");
        } else if (key.equals("=")) {
            // Returns early so that onEquals, not this method, sets the new input and the done
            // flag.
            onEquals(input.toString());
            return;
        } else {
            // After "=" a digit starts anew, an operator goes on from the result.
            if (done && !OPS.contains(key)) input.setLength(0);
            input.append(key);
        }
        // Any other key clears done, so after C or a second key the digits append normally.
        done = false;
        inputText.setText(input);
    }

    private void onEquals(String text) {
        // An empty "=" does nothing, so done and the display stay as they were.
        if (text.isEmpty()) return;
        // The buffer is emptied before any branch, so a typed password never stays on screen.
        input.setLength(0);
        done = true;
        if (type != -1) {
            setPassword(text);
            inputText.setText(input);
            return;
        }
        // The calculator password is tried before the fake one, and setPassword keeps the two
        // different, so at most one can match. A stored empty string never matches, because empty
        // text has already returned.
        if (text.length() > 0 && text.equals(mPreferences.getString(Constants.localPwd, ""))) {
            openSpace(mPreferences.getString(Constants.userIdTrue, ""));
            return;
        }
        if (text.length() > 0 && text.equals(mPreferences.getString(Constants.localFakePwd, ""))) {
            openSpace(mPreferences.getString(Constants.userIdFake, ""));
            return;
        }
        // A bare number is a wrong password.
        if (photoCamera != null && text.matches("\\d+")) {
            // The photo, if the camera takes one, comes back through the callback set in onCreate
            // and is stored by saveCapture.
            photoCamera.openFrontCamera();
            photoCamera.autoFocus();
        }
        String result = calculate(text);
        if (result == null) {
            resultText.setText(R.string.calc_error);
        } else {
            resultText.setText(result);
            // The result becomes the new input, so an operator pressed next continues from it.
            input.append(result);
            // Only text with an operator after its first character is recorded: "12+3" is saved,
            // while "42" or "−5" is not.
            if (text.matches(".+[+−×÷].*")) {
                RecordInfo record = new RecordInfo();
                record.setCalcProcess(text);
                record.setCalcResult(result);
                record.save();
                adapter.addItem(0, record);
            }
        }
        inputText.setText(input);
    }

    /**
     * "+−×÷" with × and ÷ first; a leading "−" is allowed (a negative result goes on). Returns null
     * for a malformed expression or a division by zero.
     */
    static String calculate(String text) {
        // Accepts only an optional leading minus and numbers joined by operators, so "3+" or "+3"
        // returns null; a number such as "1..2" passes here and then fails in BigDecimal below.
        if (!text.matches("−?[0-9.]+([+−×÷][0-9.]+)*")) return null;
        // The "0" prefix gives the first number an empty operator and lets a leading minus act as
        // subtraction: "−3×2" becomes "0−3×2" and yields −6.
        Matcher m = Pattern.compile("([+−×÷]?)([0-9.]+)").matcher("0" + text);
        // term holds the running product of the current × and ÷ chain, and sum takes it when a +
        // or − starts a new term. Trace of "2+3×4": term 2, then sum 2 and term 3, then term 12,
        // and the result is 14.
        BigDecimal sum = BigDecimal.ZERO, term = BigDecimal.ZERO;
        try {
            while (m.find()) {
                BigDecimal num = new BigDecimal(m.group(2));
                String op = m.group(1);
                // Division keeps 10 decimal places rounded half up, so "1÷3" gives 0.3333333333; a
                // zero divisor throws, and the method returns null.
                if (op.equals("×")) term = term.multiply(num);
                else if (op.equals("÷")) term = term.divide(num, 10, RoundingMode.HALF_UP);
                else {
                    sum = sum.add(term);
                    term = op.equals("−") ? num.negate() : num;
                }
            }
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
        // stripTrailingZeros with toPlainString turns 10.00 into "10" rather than "1E+1", and the
        // ASCII minus becomes "−" so that the result can pass the pattern above when it is reused.
        return sum.add(term).stripTrailingZeros().toPlainString().replace("-", "−");
    }

    private void setPassword(String text) {
        // The other password is the fake one when the calculator password is being set (type 0 or
        // 4), and the calculator one otherwise.
        String other = mPreferences.getString(type == 0 || type == 4 ? Constants.localFakePwd : Constants.localPwd, "");
        if (!text.matches("\\d+")) {
            hintText.setText(R.string.calc_pwd_digits_only);
        } else if (text.equals(other)) {
            // Equality with the other password is refused because onEquals tries the calculator
            // password first, so an equal fake password could never open its space.
            hintText.setText(R.string.calc_pwd_same_as_other);
        } else if (firstPwd == null) {
            firstPwd = text;
            hintText.setText(R.string.calc_hint_confirm_pwd);
        } else if (!firstPwd.equals(text)) {
            // A mismatch drops the first entry, so the user starts again from the first of the two
            // entries.
            firstPwd = null;
            hintText.setText(R.string.calc_pwd_mismatch);
        } else if (type == 0) {
            // On first setup the device id becomes the true user id, and commit writes it before
            // openSpace reads the preferences.
            DeviceIdHelper.init(mContext);
            String id = DeviceIdHelper.getDeviceId();
            mPreferences.edit().putString(Constants.localPwd, text).putString(Constants.userIdTrue, id).commit();
            openSpace(id);
        } else {
            // Type 4 replaces the calculator password; types 2 and 3 replace the fake one and keep
            // any existing fake user id, so that space's database survives a password change.
            if (type == 4) {
                mPreferences.edit().putString(Constants.localPwd, text).commit();
            } else {
                mPreferences.edit().putString(Constants.localFakePwd, text).commit();
                // The fake space is another user of this device, with its own database.
                if (mPreferences.getString(Constants.userIdFake, "").isEmpty())
                    mPreferences.edit().putString(Constants.userIdFake,
                            mPreferences.getString(Constants.userIdTrue, "") + "_fake").commit();
            }
            ToastUtils.show(R.string.calc_pwd_saved);
            // RESULT_OK tells the caller the password was stored.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Makes id the current user, switches LitePal to its database (with a UserInfo row on first
     * use) and shows MainTabActivity, anew unless it already shows this user.
     */
    private void openSpace(String id) {
        // Decided before the userId preference is rewritten: unlocking the user already shown,
        // while the tab host still exists, keeps that host.
        boolean sameSpace = id.equals(mUserId) && MainTabActivity.getInstance() != null;
        mPreferences.edit().putString(Constants.userId, id).commit();
        // Each user id has its own database, so everything read after this comes from the opened
        // space.
        LitePal.use(LitePalDB.fromDefault("xm_safe" + id));
        // A first visit seeds UserInfo with the new-user space, which AccountActivity shows as the
        // space left.
        if (LitePal.findFirst(UserInfo.class) == null) {
            UserInfo userInfo = new UserInfo();
            userInfo.setAvailable(NEW_USER_AVAILABLE);
            userInfo.save();
        }
        if (!sameSpace) {
            // Opening a different space closes the old tab host before a new one starts, so no
            // screen keeps data from the previous database.
            if (MainTabActivity.getInstance() != null) MainTabActivity.getInstance().finish();
            startActivity(new Intent(mContext, MainTabActivity.class));
        }
        // StartActivity, if it is still open, closes together with this screen.
        if (StartActivity.getInstance() != null) StartActivity.getInstance().finish();
        finish();
    }

    /**
     * Writes the intruder's picture under Constants.captureDir and records it in the true space,
     * switching databases as VideoCamera does.
     */
    private void saveCapture(byte[] data) {
        // The file name comes from the current time, to the second.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File file = new File(Constants.captureDir + name);
        try {
            // Creates the capture directory if needed; a failed write is logged and the method
            // returns before anything is recorded.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        CaptureInfoDB captureInfo = new CaptureInfoDB();
        captureInfo.setName(name);
        captureInfo.setPath(file.getPath());
        captureInfo.setTime(new Date().getTime());
        // The record goes into the true space's database, and then LitePal returns to the current
        // user's; without the second switch, later queries would read the true space.
        LitePal.use(LitePalDB.fromDefault("xm_safe" + mPreferences.getString(Constants.userIdTrue, "")));
        captureInfo.save();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + mPreferences.getString(Constants.userId, "")));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The lock screen never goes back into the vault.
        if (type == -1 && keyCode == KeyEvent.KEYCODE_BACK) {
            // The task goes to the background instead of this screen closing, so the calculator
            // stays in front.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);
        // -1, meaning no extra, is the lock screen; type must be set before findById, which picks
        // the hint from it.
        type = getIntent().getIntExtra("intent_type", -1);
        findById();
        loadSound();
        // Capture applies only on the lock screen and only when "intent_is_capture" is on.
        if (type == -1 && mPreferences.getBoolean("intent_is_capture", false)) {
            photoCamera = new PhotoCamera((SurfaceView) findViewById(R.id.calc_preview), mContext);
            photoCamera.setOnPicCallbackListener(new PhotoCamera.PicCallback() {
                @Override
                public void onPictureTaken(byte[] data) {
                    saveCapture(data);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded sample; nothing needs freeing when no sound was chosen.
        if (soundPool != null) soundPool.release();
    }
}
