/*
 * Runs one screen in two modes, chosen by the "intent_type" extra: a feedback form (0) and a
 * confirmation to disable the app (1). findById sets up the views for the mode. onClickListener
 * enables submit only when there is content and sends the form, after a confirm dialog in mode 1.
 * submitAdvice posts the text and phone with a timestamp-based token to XMAddUserAdvice.ashx, then
 * shows the server message in showMessageDialog. In mode 1, dismissing that dialog clears the
 * saved user id and both local passwords, ends MainTabActivity and relaunches the app; in mode 0
 * it returns RESULT_OK.
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.application.MyApplication;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.SignUtil;
import com.daldaria.beifen.util.UnicodeEscaper;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends BaseActivityForPrivacy {

    private LinearLayout inputLayout;
    private EditText phoneEdit, contentEdit;
    private TextView tipText;

    /**
     * Read once in onCreate before findById, and checked again when submitting and when the result
     * dialog is dismissed.
     */
    private int adviceType;//1为禁用应用二级确认弹窗界面，默认为0，为意见反馈界面
    /**
     * Copied from the two edit boxes on each submit click; submitAdvice sends these copies, not
     * the live fields.
     */
    private String phone = "", content = "";

    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.submit);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        inputLayout = this.findViewById(R.id.ll_input);
        contentEdit = this.findViewById(R.id.et_advice_content);
        phoneEdit = this.findViewById(R.id.et_phone);
        tipText = this.findViewById(R.id.tv_type);

        // In disable mode the content box holds a fixed message and cannot be edited, and submit
        // is enabled at once because no text watcher event will fire.
        if (adviceType == 1) {//禁用应用二级确认弹窗界面
            inputLayout.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
            toolbar_tv_right.setEnabled(true);
            toolbar_title.setText(R.string.title_disable_ensure);
            contentEdit.setText(R.string.tip_recover_accoount_1);
            contentEdit.setFocusable(false);
            contentEdit.setFocusableInTouchMode(false);
            contentEdit.setKeyListener(null);
        } else {//意见反馈
            inputLayout.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            // Starts disabled; the TextWatcher in onClickListener enables it once the content box
            // is non-empty.
            toolbar_tv_right.setEnabled(false);
            toolbar_title.setText(R.string.feedback);
            contentEdit.setHint(R.string.hint_input_advice);
        }
    }


    /** 提交意见反馈 */
    private void submitAdvice() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId + "");
        params.put("timestamp", time + "");
        // Content and phone pass through UnicodeEscaper.escapeSurrogates before sending; the token
        // is SignUtil.sign over the same timestamp string and mUserId.
        params.put("content", UnicodeEscaper.escapeSurrogates(content));
        params.put("phone", UnicodeEscaper.escapeSurrogates(phone));
        params.put("token", SignUtil.sign(time + "", mUserId));

        HttpUtils.request(mContext, "XMAddUserAdvice.ashx", params, new HttpCallback() {
            @Override
            public void onResponse(String result) {
                // -999 marks "no usable reply": it survives only if JSON parsing fails, and it
                // leads to the network-error toast below.
                int code = -999;
                String des = "";
                try {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without a "code" field counts as success (1), so for example
                        // {"des":"ok"} shows "ok" in the message dialog.
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Positive codes show a dialog, negative codes show a toast, and zero shows
                    // nothing at all.
                    if (code > 0) {
                        if (adviceType == 1) {
                            showMessageDialog(getResources().getString(R.string.tip_is_deleting));
                        } else {
                            // In feedback mode an empty des shows no dialog, so the screen stays
                            // open after a successful submit.
                            if (!TextUtils.isEmpty(des)) {
                                showMessageDialog(des);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (code < 0) {
                    if (code == -999) ToastUtils.show(R.string.net_error);
                    else if (!TextUtils.isEmpty(des)) ToastUtils.show(des);
                }
            }
        });
    }

    /**
     * Confirmation step for disable mode only; cancel just closes it, and setCancelable(false)
     * means tapping outside or pressing back does not dismiss it.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.tip_is_delete)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        submitAdvice();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Not cancelable, so the positive button is the only way out, and its handler decides what
     * happens next based on adviceType.
     */
    private void showMessageDialog(String message) {
        AppUtils.beforeShowDialog(this);
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        builder.setMessage(message)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (adviceType == 1) {
                            //reload application
                            SharedPreferences.Editor editor = mPreferences.edit();
                            // Empty strings are stored for the user id and both passwords, so the
                            // relaunched app starts with no saved account.
                            editor.putString(Constants.userId, "");
                            editor.putString(Constants.localPwd, "");
                            editor.putString(Constants.localFakePwd, "");
                            editor.commit();
                            //让app的所有对象都失效
                            MyApplication.getInstance().onTerminate();
                            if (MainTabActivity.getInstance() != null) {
                                MainTabActivity.getInstance().finish();
                            }
                            Intent i = getPackageManager()
                                    .getLaunchIntentForPackage(getPackageName());
                            // The app's own launch intent with FLAG_ACTIVITY_CLEAR_TOP starts it
                            // again from its entry screen after MainTabActivity has been finished.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        } else {
                            // Feedback mode reports success to the caller and closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }).setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void onClickListener() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the content box drives the submit button; the phone box may stay empty.
                if (!TextUtils.isEmpty(s.toString())) {
                    toolbar_tv_right.setEnabled(true);
                } else {
                    toolbar_tv_right.setEnabled(false);
                }
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content = contentEdit.getText().toString();
                phone = phoneEdit.getText().toString();
                if (adviceType == 1) {//禁用应用，弹确认框
                    showConfirmDialog();
                } else {//提交意见反馈
                    submitAdvice();
                }
            }
        });
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adivce);
        // Defaults to 0 (feedback) when the extra is missing; it must be set before findById,
        // which lays out the views by mode.
        adviceType = getIntent().getIntExtra("intent_type", 0);
        findById();
        onClickListener();
    }
}
