/*
 * Lets the user pick which of the app's launcher components is shown, each with its own icon and
 * label, and applies the choice by switching component enabled states. onCreate sets up the
 * toolbar and list, wires the listeners, then fills the list and marks the entry whose class name
 * is stored under "launcher_classname". A row tap updates selectedIndex and enables Done only when
 * it differs from savedIndex. Done disables StartActivity and every listed component, stores and
 * enables the selected one, then shows a closing dialog.
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.ChangeAppAdapter;
import com.daldaria.beifen.data.ChangeAppInfo;
import com.daldaria.beifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangeAppnameActivity extends BaseActivityForPrivacy {

	private ListView listView;
	private ChangeAppAdapter adapter;
	/**
	 * Holds every launcher candidate in display order; it is passed to the adapter in findById and
	 * filled later in loadLauncherItems, so positions here are the positions the list view
	 * reports.
	 */
	private List<ChangeAppInfo> appList = new ArrayList<ChangeAppInfo>();

	/**
	 * savedIndex is the position of the stored component, or -1 when the stored name matches no
	 * entry; selectedIndex starts equal to it and then follows row taps.
	 */
	private int savedIndex = -1, selectedIndex = -1;

	private void findById() {
		toolbar_title.setText(R.string.setting_icon_name);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.done);
		// Done starts disabled; in this class only a row tap on an entry other than the saved one
		// enables it.
		toolbar_tv_right.setEnabled(false);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.content_list);
		adapter = new ChangeAppAdapter(mContext, appList);
		listView.setAdapter(adapter);
	}

	private void loadLauncherItems() {

		// Each entry joins the app's package name with a fixed class name, a label and an icon;
		// several entries share the same label string, so the class name is what tells them apart.
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity", getResources().getString(R.string.setting_icon_name_normal), R.mipmap.icon_defalt));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity2", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon2));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity3", getResources().getString(R.string.setting_icon_name_transformer), R.mipmap.icon3));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity4", getResources().getString(R.string.setting_icon_name_transformer2), R.mipmap.icon4));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity5", getResources().getString(R.string.setting_icon_name_cute), R.mipmap.icon5));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity6", getResources().getString(R.string.setting_icon_name_angry), R.mipmap.icon6));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity7", getResources().getString(R.string.setting_icon_name_red), R.mipmap.icon7));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity8", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon8));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity9", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon9));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity10", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon_10));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity11", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon_11));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity12", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon_12));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity13", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon_b));
		appList.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity14", getResources().getString(R.string.setting_icon_name_white), R.mipmap.icon_a));

		// The empty default matches no class name, so with nothing stored savedIndex stays -1 and
		// no row is marked.
		String savedClassName = mPreferences.getString("launcher_classname", "");
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).getActivityClassName().equals(savedClassName)) {
				savedIndex = i;
				break;
			}
		}

		selectedIndex = savedIndex;
		adapter.setSelectedPosition(selectedIndex);
	}

	// 完成对话框
	private void showFinishDialog() {
		AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
		builder.setMessage(R.string.setting_icon_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ChangeAppnameActivity.this.finish();
			}
		}).setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A synthetic back key press sends the toolbar arrow through onKeyDown, so it
				// behaves like the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏所有
				AppUtils.disableComponent(mContext, new ComponentName(mContext, "com.daldaria.beifen.activity.StartActivity"));
				for (ChangeAppInfo appInfo : appList) {
					AppUtils.disableComponent(mContext, new ComponentName(mContext, appInfo.getActivityClassName()));
				}
				// 显示选中
				mPreferences.edit().putString("launcher_classname", appList.get(selectedIndex).getActivityClassName()).commit();
				AppUtils.enableComponent(mContext, new ComponentName(mContext, appList.get(selectedIndex).getActivityClassName()));
				showFinishDialog();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with the stored entry at position 2, tapping row 2 disables Done again,
				// while tapping row 5 enables it.
				selectedIndex = position;
				adapter.setSelectedPosition(selectedIndex);
				if (selectedIndex == savedIndex) {
					toolbar_tv_right.setEnabled(false);
				} else {
					toolbar_tv_right.setEnabled(true);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_appname);
		findById();
		onClickListener();
		loadLauncherItems();
		// Records that this screen has been opened; the flag is written again on every onCreate.
		mPreferences.edit().putBoolean("change_app_click", true).commit();
	}
}
