/*
 * Shows the user's folders of one type from the server, lets the user add a folder, and returns
 * the tapped folder to the caller. onCreate reads "intent_type" into folderType, builds the views
 * and listeners, then calls loadFolderList. The add dialog stores the typed name in folderName and
 * calls addFolder, which reloads the list on success. Both requests send a timestamp, the user id,
 * the type and a token signed from that timestamp and user id. A row tap finishes with RESULT_OK
 * and the extras "intent_folderid" and "intent_foldername".
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.FolderAdapter;
import com.daldaria.beifen.data.FolderInfo;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.SignUtil;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFolderActivity extends BaseActivityForPrivacy {

	private ListView listView;
	private FolderAdapter adapter;
	/**
	 * Still null when the adapter is built in findById; later results reach the adapter through
	 * setItems.
	 */
	private List<FolderInfo> folders;

	/**
	 * Comes from "intent_type" (default 0) and is sent as "type" with both the list and the add
	 * request.
	 */
	private int folderType = 0;

	/**
	 * Set by the dialog's confirm button just before addFolder reads it.
	 */
	private String folderName;
	private AlertDialog addFolderDialog;

	private void findById() {
		toolbar_tv_left.setVisibility(View.VISIBLE);
		toolbar_iv_right.setImageResource(R.drawable.add);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.content_listview);
		adapter = new FolderAdapter(mContext, folders);
		listView.setAdapter(adapter);
		toolbar_title.setText(R.string.select_album);
	}

	// 添加文件夹
	private void addFolder() {
		long timeStamp = new Date().getTime();
		Map<String, String> requestParam = new HashMap<String, String>();
		requestParam.put("timestamp", "" + timeStamp);
		requestParam.put("userid", mUserId);
		requestParam.put("type", "" + folderType);
		requestParam.put("foldername", folderName);
		// The token is signed from the same timestamp string sent as "timestamp", so the two
		// values always match.
		requestParam.put("token", SignUtil.sign("" + timeStamp, mUserId));
		HttpUtils.request(mContext, "XMAddFolder.ashx", requestParam, new HttpCallback() {
			@Override
			public void onResponse(String content) {
				try {
					// The value -999 survives only when the response is not valid JSON; a JSON
					// object without "code" gets 1 from optInt and counts as success. A positive
					// code reloads the list, -999 shows a generic error, and any other value shows
					// the server's "des" if it is not empty.
					int code = -999;
					String des = "";
					try {
						JSONObject object = new JSONObject(content);
						code = object.optInt("code", 1);
						des = object.optString("des");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						// After a successful add, the whole list is fetched again instead of
						// inserting the new folder locally.
						loadFolderList();
					} else if (code == -999) {
						ToastUtils.show(R.string.data_load_error);
					} else {
						if (!TextUtils.isEmpty(des))
							ToastUtils.show(des);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 获取文件夹列表
	private void loadFolderList() {
		long timeStamp = new Date().getTime();
		Map<String, String> requestParam = new HashMap<String, String>();
		requestParam.put("timestamp", "" + timeStamp);
		requestParam.put("userid", mUserId);
		requestParam.put("type", "" + folderType);
		requestParam.put("token", SignUtil.sign("" + timeStamp, mUserId));
        HttpUtils.request(mContext, "DDAXMGetFolderList.ashx", requestParam, new HttpCallback() {
			@Override
			public void onResponse(String content) {
				try {
					int code = -999;
					String des = "";
					try {
						JSONObject object = new JSONObject(content);
						code = object.optInt("code", 1);
						des = object.optString("des");
						// The "result" string is parsed into FolderInfo objects, but the adapter
						// only receives them when code is positive.
						String result = object.optString("result");
						folders = JSON.parseArray(result, FolderInfo.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						adapter.setItems(folders);
					} else if (code == -999) {
						ToastUtils.show(R.string.data_load_error);
					} else {
						if (!TextUtils.isEmpty(des))
							ToastUtils.show(des);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 显示添加文件夹
	private void showAddFolderDialog() {
		AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
		// Reuses the sort dialog layout; the title and hint are replaced below.
		View view = LayoutInflater.from(mContext).inflate(R.layout.activity_sort_dialog, null);
		builder.setView(view);
		builder.setCancelable(false);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		final EditText sortNameEdit = (EditText) view.findViewById(R.id.sort_name_edit);
		final TextView cancelText = (TextView) view.findViewById(R.id.cancel);
		final TextView confirmText = (TextView) view.findViewById(R.id.confirm);
		// Confirm starts disabled and greyed out; afterTextChanged enables it only for non-blank
		// text, so "  " keeps it disabled and " a " enables it, while the name sent keeps its
		// spaces.
		confirmText.setEnabled(false);
		confirmText.setTextColor(getResources().getColor(R.color.money_color));
		sortNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					confirmText.setEnabled(false);
					confirmText.setTextColor(getResources().getColor(R.color.money_color));
				} else {
					confirmText.setEnabled(true);
					confirmText.setTextColor(getResources().getColor(R.color.button_green));

				}
			}

		});
		titleText.setText(R.string.add_album);
		sortNameEdit.setHint(R.string.add_album_hint);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// addFolderDialog is assigned before it is shown, so it is never null when either
				// button is clicked.
				addFolderDialog.dismiss();
			}
		});
		confirmText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				folderName = sortNameEdit.getText().toString();
				addFolder();
				// The request runs asynchronously, so the dialog closes without waiting for the
				// server's answer.
				addFolderDialog.dismiss();
			}
		});
		addFolderDialog = builder.create();
		addFolderDialog.show();
		AppUtils.showKeyboard(sortNameEdit);
	}

	private void onClickListener() {
		toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFolderDialog();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the adapter's own list, so the position matches what is
				// displayed.
				FolderInfo folderInfo = adapter.getItems().get(position);
				Intent intent = new Intent();
				intent.putExtra("intent_folderid", folderInfo.getFolderID());
				intent.putExtra("intent_foldername", folderInfo.getFolderName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_folder);
		folderType = getIntent().getIntExtra("intent_type", 0);
		findById();
		onClickListener();
		loadFolderList();
	}

}
