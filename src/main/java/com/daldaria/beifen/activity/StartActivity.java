/*
 * Shows the launch screen with two entry buttons and a tappable agreement line, and on first run
 * blocks it with a non-cancelable agreement dialog. onCreate reads the stored agreement flag and
 * saved password from mPreferences and wires the views through findById and onClickListener. It
 * then either shows the dialog or, when the user has already agreed and a password exists, jumps
 * straight to CalcActivity and closes itself. Accepting in the dialog stores the flag and takes
 * the same jump; declining closes the screen without saving anything, so the dialog returns on the
 * next launch.
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.openudid.DeviceIdHelper;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.PackageVerifier;
import com.githang.statusbar.StatusBarCompat;

/**
 * 欢迎界面
 */
public class StartActivity extends BaseActivity {
    private TextView phoneButton;
    private TextView calcButton;
    private TextView agreementText;
    /**
     * Value stored under Constants.localPwd, or an empty string when none is stored; a non-empty
     * value sends a user who has agreed straight to CalcActivity.
     */
    private String savedPassword;
    /**
     * Mirrors the "key_is_agreement" preference; it only turns true when the dialog's agree button
     * is tapped.
     */
    private boolean agreed;
    /**
     * Screen set in onCreate and cleared in onDestroy, readable by other classes through
     * getInstance; it is null outside that window, so callers must check for null.
     */
    private static StartActivity instance;

    public static StartActivity getInstance() {
        return instance;
    }

    /**
     * Builds the first-run agreement dialog, whose body text carries two links that each open
     * WebViewActivity with a page address in the "intent_url" extra.
     */
    private void showAgreementDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        View customView = LayoutInflater.from(mContext).inflate(R.layout.dialog_agreement, null);
        builder.setView(customView);
        builder.setCancelable(false);//设为false禁止返回键
        final Dialog dialog = builder.create();

        TextView agreeTv = (TextView) customView.findViewById(R.id.agreementDialog_agree);
        TextView disagreeTv = (TextView) customView.findViewById(R.id.agreementDialog_disagree);
        TextView agreementDialogTv = (TextView) customView.findViewById(R.id.agreementDialog_tv);
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(getResources().getString(R.string.agreement_content2));
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/rule_ys.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                ds.setFakeBoldText(true);
                ds.setColor(mContext.getResources().getColor(R.color.agreement_color));
            }
        };
        ClickableSpan user = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/rule_yh.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                ds.setFakeBoldText(true);
                ds.setColor(mContext.getResources().getColor(R.color.agreement_color));
            }
        };
        // Link ranges are counted back from the end of agreement_content2, so the string's
        // trailing characters must keep these exact lengths; for a 100-character text the privacy
        // link covers indices 74 to 79 and the user link 67 to 72. Editing the resource text moves
        // the links.
        spanBuilder.setSpan(privacy, spanBuilder.length() -26, spanBuilder.length() -20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(user, spanBuilder.length() -33, spanBuilder.length() -27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets taps on the spans reach their onClick; without it the
        // styled text would not respond.
        agreementDialogTv.setMovementMethod(LinkMovementMethod.getInstance());
        agreementDialogTv.setText(spanBuilder);
        agreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                agreed = true;
                // commit writes synchronously, so the flag is stored before the activity may
                // finish below.
                mPreferences.edit().putBoolean("key_is_agreement", agreed).commit();
                dialog.dismiss();
                // Without a saved password the user stays on this screen to pick the calculator or
                // phone entry.
                if (!TextUtils.isEmpty(savedPassword)) {
                    Intent intent = new Intent(mContext, CalcActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        disagreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Nothing is saved here, so agreed stays false and the dialog appears again on the
                // next launch.
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Looks up the three text views and turns the bottom agreement text into two links that open
     * the same pages as the dialog.
     */
    private void findById() {
        phoneButton = (TextView) findViewById(R.id.start_phone);
        calcButton = (TextView) findViewById(R.id.start_calc);
        agreementText = (TextView) findViewById(R.id.start_agreement_tv);
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(getResources().getString(R.string.agreement_content));
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/rule_ys.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                ds.setFakeBoldText(true);
                ds.setColor(mContext.getResources().getColor(R.color.agreement_color));
            }
        };
        ClickableSpan user = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/rule_yh.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);//去掉下划线
                ds.setFakeBoldText(true);
                ds.setColor(mContext.getResources().getColor(R.color.agreement_color));
            }
        };
        // Offsets again count from the end of agreement_content: privacy takes the last 6
        // characters and user the 6 before a one-character gap. For a length of 40 they cover
        // indices 34 to 39 and 27 to 32.
        spanBuilder.setSpan(privacy, spanBuilder.length() -6, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(user, spanBuilder.length() -13, spanBuilder.length() -7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(spanBuilder);
    }

    /**
     * The calculator button opens CalcActivity with "intent_type" 0 and the phone button opens
     * PhoneNumActivity with "intent_type" 2; neither closes this screen.
     */
    private void onClickListener() {
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent calcIntent = new Intent(mContext, CalcActivity.class);
                calcIntent.putExtra("intent_type", 0);
                startActivity(calcIntent);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_type", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays the content out under the status bar, whose colour is then set to 0, fully
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mIsStatusBar = false;
        StatusBarCompat.setStatusBarColor(this, 0);
        setContentView(R.layout.activity_start);

        // The flag is read before verification and view setup, and decides at the end of this
        // method whether the dialog or the direct jump runs.
        agreed = mPreferences.getBoolean("key_is_agreement", false);
        // finish only schedules the close, so the rest of onCreate still runs after a failed
        // check.
        if(!PackageVerifier.verify(StartActivity.this, getPackageName()))finish();
        instance = this;
        savedPassword = mPreferences.getString(Constants.localPwd, "");
        // Stores the class name of the component that started this screen under
        // "launcher_classname".
        mPreferences.edit().putString("launcher_classname", getIntent().getComponent().getClassName()).commit();
        findById();
        onClickListener();
        DeviceIdHelper.init(mContext);
        // When the user has agreed and no password is saved, nothing else happens and the two
        // buttons stay active.
        if (!agreed)
            showAgreementDialog();
        else if (!TextUtils.isEmpty(savedPassword)) {
            Intent intent = new Intent(mContext, CalcActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Clears the static reference so getInstance stops returning this screen once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

}
