package com.daldaria.beifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.UserInfo;
import com.daldaria.beifen.util.FileUtil;

import org.litepal.LitePal;

/**
 * The account tab: the cloud space left and the entries to settings, account and safety, notepad,
 * message board, help and feedback and the VIP center.
 */
public class AccountActivity extends BaseActivityForPrivacy implements View.OnClickListener {

    private TextView spaceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab host sets the status bar colour for its tabs.
        mIsStatusBar = false;
        setContentView(R.layout.activity_account);
        toolbar_title.setText(R.string.tab_account);
        spaceText = (TextView) findViewById(R.id.account_space);
        int[] ids = {R.id.account_setting, R.id.account_safe, R.id.account_notepad, R.id.account_msg_board,
                R.id.account_help, R.id.account_vip};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every return, since uploads change the space left. available is in KB.
        UserInfo userInfo = LitePal.findFirst(UserInfo.class);
        long available = userInfo != null ? userInfo.getAvailable() : 0;
        spaceText.setText(getString(R.string.account_space_left, FileUtil.formatSize(available * 1024)));
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.account_setting:
                intent.setClass(mContext, SettingActivity.class);
                break;
            case R.id.account_safe:
                intent.setClass(mContext, AccountAndSafeActivity.class);
                // Read at each tap, as both may have changed since this tab was made.
                intent.putExtra("intent_has_fake_account",
                        !TextUtils.isEmpty(mPreferences.getString(Constants.localFakePwd, "")));
                intent.putExtra("intent_phonenum", mPreferences.getString("phone_num", ""));
                break;
            case R.id.account_notepad:
                intent.setClass(mContext, NotepadActivity.class);
                break;
            case R.id.account_msg_board:
                intent.setClass(mContext, MsgBoardActivity.class);
                break;
            case R.id.account_help:
                intent.setClass(mContext, HelpAndFeedbackActivity.class);
                intent.putExtra("intent_url", "http://app.example/help.html");
                break;
            case R.id.account_vip:
                intent.setClass(mContext, VIPCenterFragmentActivty.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
