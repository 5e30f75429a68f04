/*
 * Shows the current user's feedback entries in a list. On creation it sets up the toolbar and the
 * list, wires the toolbar buttons, then asks the server for the entries. Each request is signed
 * with the current time and the user id. The response either replaces the list contents or shows
 * the server's message. Coming back from the add screen with a success result reloads the list, so
 * a newly sent entry appears.
 */
package com.daldaria.beifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.MsgBoardAdapter;
import com.daldaria.beifen.data.MsgBoardInfo;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.SignUtil;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的意见反馈
 */
public class MyFeedBackActivity extends BaseActivityForPrivacy {

	private ListView listView;
	private MsgBoardAdapter adapter;
	private List<MsgBoardInfo> feedbackList;

	/** 意见反馈列表 */
	private void loadFeedbackList() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + timestamp);
		params.put("token", SignUtil.sign("" + timestamp, mUserId));
		HttpUtils.request(mContext, "XMGetMyAdvice.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String content) {
				// -999 marks a body that could not be parsed as JSON; a missing code defaults to
				// 1, so a reply without one counts as success.
				int code = -999;
				String des = "";
				try {
					JSONObject obj = new JSONObject(content);
					code = obj.optInt("code", 1);
					des = obj.optString("des");
					// Only a positive code replaces the list. If the result fails to parse after
					// the code was read, the exception skips this line and the previous list is
					// shown again.
					if (code > 0) {
						feedbackList = JSON.parseArray(obj.optString("result"), MsgBoardInfo.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (code > 0) {
						adapter.setItems(feedbackList);
					} else {
						if (!TextUtils.isEmpty(des))
							ToastUtils.show(des);
						if (code == -999)
							ToastUtils.show(R.string.error_uniknown_query);
						// Code 0 empties the list, while other non-positive codes keep whatever is
						// shown.
						if (code == 0) {
							adapter.setItems(null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void findById() {
		toolbar_title.setText(R.string.title_my_feedback);
		toolbar_iv_right.setImageResource(R.drawable.toolbar_add);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);

		// feedbackList is still null here; entries arrive later through setItems.
		listView = (ListView) findViewById(R.id.feedback_list);
		adapter = new MsgBoardAdapter(mContext, feedbackList);
		listView.setAdapter(adapter);
	}

	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back arrow replays a back key press through onKeyDown, so it acts as the
				// hardware back key does, including any handling the superclass adds.
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				MyFeedBackActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, eventDown);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AdviceActivity.class);
				// 114 is matched in onActivityResult to reload after a submission.
				startActivityForResult(intent, 114);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 114 && resultCode == Activity.RESULT_OK) {
			loadFeedbackList();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);
		// setContentView must come first because findById looks up the list in this layout. The
		// adapter it creates must exist before the load's callback writes to it.
		findById();
		onClickListener();
		loadFeedbackList();
	}
}
