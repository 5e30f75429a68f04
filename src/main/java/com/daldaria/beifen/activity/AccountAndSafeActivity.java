/*
 * Shows the account and security settings screen, with rows for the bound phone number, the fake
 * account password, the calculator password, the capture switch, capture records and the shake
 * switch. onCreate reads the fake-account flag and the phone number from the launching intent, and
 * reads both switch states from mPreferences. findById then fills the labels from that state, and
 * onClickListener wires each row. The phone and calculator-password rows start other screens for a
 * result (codes 106 and 105), and onActivityResult refreshes the labels from the reply. Each
 * switch writes its new state to mPreferences and redraws its icon.
 */
package com.daldaria.beifen.activity;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.util.AppUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class AccountAndSafeActivity extends BaseActivityForPrivacy {

    private TextView fakeAccountText, phoneStatusText, maskedPhoneText;
    private RelativeLayout phoneLayout, fakeAccountLayout, calcPasswordLayout, captureLayout,
            captureRecordLayout, shakeLayout;
    private ImageView captureIcon, phoneArrowIcon, shakeIcon;

    /** 是否设置过假账号密码*/
    private boolean hasFakeAccount, captureEnabled, shakeToCalc;
    /**
     * Comes from the launching intent and is replaced by the number that PhoneNumActivity returns;
     * null or empty means no number is shown.
     */
    private String phoneNumber;

    /**
     * Depends on hasFakeAccount and phoneNumber already being set, which is why onCreate reads
     * them before calling this.
     */
    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.title_account_and_safe);
        phoneLayout = this.findViewById(R.id.rl_phone);
        fakeAccountLayout = this.findViewById(R.id.rl_fake_account);
        calcPasswordLayout = this.findViewById(R.id.rl_calc_password);
        captureLayout = this.findViewById(R.id.rl_capture);
        captureRecordLayout = this.findViewById(R.id.rl_capture_record);
        shakeLayout = this.findViewById(R.id.rl_shake);

        phoneStatusText = this.findViewById(R.id.tv_phone_statu);
        maskedPhoneText = this.findViewById(R.id.tv_masked_phone);
        fakeAccountText = this.findViewById(R.id.tv_fake_account_statu);
        captureIcon = this.findViewById(R.id.iv_capture);
        phoneArrowIcon = this.findViewById(R.id.iv_phone);
        shakeIcon = this.findViewById(R.id.iv_shake);

        if (hasFakeAccount) fakeAccountText.setText(R.string.change_fake_password);
        else fakeAccountText.setText(R.string.go_to_set);

        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneStatusText.setText(R.string.modify_phone_number);
            // Masks the middle digits, keeping the first three characters and the last four:
            // "12345678901" becomes "123****8901".
            maskedPhoneText.setText(
                    phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4));
            maskedPhoneText.setVisibility(View.VISIBLE);
            phoneArrowIcon.setVisibility(View.GONE);
        } else {
            phoneStatusText.setText(R.string.set_or_modify_phone_number);
            maskedPhoneText.setVisibility(View.GONE);
            phoneArrowIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the capture switch from captureEnabled; called after every change to that flag and
     * once in onCreate.
     */
    private void updateCaptureIcon() {
        if (captureEnabled) captureIcon.setImageResource(R.drawable.switch_open);
        else captureIcon.setImageResource(R.drawable.switch_close);
    }

    private void updateShakeIcon() {
        if (shakeToCalc) shakeIcon.setImageResource(R.drawable.switch_open);
        else shakeIcon.setImageResource(R.drawable.switch_close);
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a synthetic back-key press so that the toolbar arrow goes through the
                // same onKeyDown handling as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone, fake-account and calculator-password rows all pass this
                // AppUtils.isOperable check first; the capture, shake and record rows do not.
                if (!AppUtils.isOperable(mContext)) {
                    AppUtils.showNotOperable(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_phonenum", phoneNumber);
                // Request code 106 is matched in onActivityResult, which reads the
                // "intent_phonenum" extra back from the reply.
                startActivityForResult(intent, 106);
            }
        });
        fakeAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isOperable(mContext)) {
                    AppUtils.showNotOperable(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, CalcActivity.class);
                // Type 3 starts without a result, so the fake-account label here is not refreshed
                // when that screen closes.
                intent.putExtra("intent_type", 3);
                startActivity(intent);
            }
        });
        calcPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isOperable(mContext)) {
                    AppUtils.showNotOperable(mContext);
                    return;
                }

                Intent intent = new Intent(mContext, CalcActivity.class);
                // With a fake account, type 4 opens with no result. Without one, type 2 opens with
                // code 105; an OK reply sets hasFakeAccount, so later clicks take the type 4
                // branch.
                if (hasFakeAccount) {
                    intent.putExtra("intent_type", 4);
                    startActivity(intent);
                } else {
                    intent.putExtra("intent_type", 2);
                    startActivityForResult(intent, 105);
                }

            }
        });
        captureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureEnabled) {//点击关闭，不需要校验相机权限
                    captureEnabled = false;
                    mPreferences.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                    updateCaptureIcon();
                } else {   //点击开启 ，需要检测相机权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Acp asks for CAMERA and reports through the listener; both outcomes
                        // store the resulting flag under "intent_is_capture" and redraw the icon.
                        Acp.getInstance(mContext)
                                .request(new AcpOptions.Builder().setPermissions(Manifest.permission.CAMERA).setRationalMessage(mContext.getString(R.string.permission_rationale_camera)).setDeniedMessage(mContext.getString(R.string.tip_camera)).build(),
                                        new AcpListener() {
                                            @Override
                                            public void onGranted() {
                                                captureEnabled = true;
                                                mPreferences.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                                                updateCaptureIcon();
                                            }

                                            @Override
                                            public void onDenied(List<String> deniedPermissions) {
                                                captureEnabled = false;
                                                mPreferences.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                                                updateCaptureIcon();
                                            }
                                        });
                    } else { //6.0以下 ，直接打开
                        // Below Android 6.0 there is no runtime prompt, so a successful
                        // Camera.open() is the only test that the camera can be used.
                        try {
                            // 打开并立即释放相机，检测相机是否可用
                            Camera camera = Camera.open();
                            camera.release();
                            captureEnabled = true;
                        } catch (RuntimeException e) {
                            // Camera.open() reports an unavailable camera with a RuntimeException,
                            // so the switch stays off and off is what gets stored.
                            captureEnabled = false;
                        }
                        mPreferences.edit().putBoolean("intent_is_capture", captureEnabled).commit();
                        updateCaptureIcon();
                    }
                }
            }
        });
        shakeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip is saved with commit(), which writes synchronously, before onResume()
                // runs the activity's resume logic again.
                shakeToCalc = !shakeToCalc;
                mPreferences.edit().putBoolean("shake_to_calc", shakeToCalc).commit();
                updateShakeIcon();
                onResume();
            }
        });
        captureRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CaptureRecordActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only OK replies; a cancelled child screen leaves every label as it was.
        if (resultCode == RESULT_OK) {
            // Reply from the calculator screen opened with type 2: a fake account now exists, so
            // the row switches to its "change" text.
            if (requestCode == 105) {
                hasFakeAccount = true;
                fakeAccountText.setText(R.string.change_fake_password);
            }
            if (requestCode == 106) {
                if (data != null) {
                    phoneNumber = data.getStringExtra("intent_phonenum");
                    // An empty returned number still overwrites phoneNumber, but the labels and
                    // icons are left as they were.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        maskedPhoneText.setText(
                                phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(phoneNumber.length() - 4));
                        phoneStatusText.setText(R.string.modify_phone_number);
                        maskedPhoneText.setVisibility(View.VISIBLE);
                        phoneArrowIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_and_safe);
        // Both extras default to false or null when absent, which findById shows as "go to set"
        // and "set or modify phone number".
        hasFakeAccount = getIntent().getBooleanExtra("intent_has_fake_account", false);
        phoneNumber = (getIntent().getStringExtra("intent_phonenum"));
        // Both switches default to off until they are first written by the click handlers below.
        captureEnabled = mPreferences.getBoolean("intent_is_capture", false);
        shakeToCalc = mPreferences.getBoolean("shake_to_calc", false);
        findById();
        onClickListener();
        updateCaptureIcon();
        updateShakeIcon();
    }
}
