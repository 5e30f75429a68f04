/*
 * Lists the user's notes from the server in a pull-to-refresh list and lets the user add, edit and
 * delete them through a dialog. Paging state lives in pageIndex: refresh resets it to 0 and
 * reloads, load-more increments it and appends, and a failed load-more steps it back. The toolbar
 * and item clicks set editMode and selectedPosition before a dialog or confirmation opens, and
 * saveNote and deleteNote read them when the user submits. Every request carries the user id, a
 * millisecond timestamp and a token signed from both.
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.NoteAdapter;
import com.daldaria.beifen.data.NoteInfo;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.SignUtil;
import com.daldaria.beifen.util.UnicodeEscaper;
import com.daldaria.beifen.view.popupwindow.NoteDialogFragment;
import com.daldaria.beifen.view.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 记事本 */
public class NotepadActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.PullRefreshListener {

	/**
	 * Zero-based page requested last; 0 means the list is replaced, and higher values append.
	 */
	private int pageIndex = 0;
	/** 0—新建,1—编辑 */
	private int editMode = 0;
	/**
	 * Index into the adapter's items, not the list row. Row positions are one higher than item
	 * indices, so the click handlers subtract 1.
	 */
	private int selectedPosition;
	private XListViewByAutoLoad listView;
	private NoteAdapter adapter;
	private List<NoteInfo> noteList;

	private void findById() {
		toolbar_title.setText(R.string.title_notepad);
		toolbar_iv_right.setImageResource(R.drawable.toolbar_add);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);

		listView = (XListViewByAutoLoad) findViewById(R.id.notepad_list);
		listView.setXListViewListener(this);
		// Load-more stays off until a page loads successfully.
		listView.setPullLoadEnable(false);
		adapter = new NoteAdapter(mContext, noteList);
		listView.setAdapter(adapter);
	}

	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				NotepadActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, eventDown);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the dialog opens; saveNote reads it when the dialog is submitted.
				editMode = 0;
				NoteDialogFragment dialog = new NoteDialogFragment();
				dialog.setup(mContext, "", editMode, new NoteDialogFragment.NoteSubmitListener() {

					@Override
					public void onSubmit(String content, boolean isDel) {
						// Empty input from the new-note dialog sends nothing.
						if (!TextUtils.isEmpty(content))
							saveNote(content);
					}
				});
				dialog.show(getSupportFragmentManager(), "note");
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editMode = 1;
				// Row 1 maps to item 0; for example, tapping the first note gives selectedPosition
				// 0.
				selectedPosition = position - 1;
				String content = adapter.getItems().get(selectedPosition).getContent();
				NoteDialogFragment dialog = new NoteDialogFragment();
				dialog.setup(mContext, content, editMode, new NoteDialogFragment.NoteSubmitListener() {

					@Override
					public void onSubmit(String content, boolean isDel) {
						if (isDel)
							deleteNote();
						else
							saveNote(content);
					}
				});
				dialog.show(getSupportFragmentManager(), "note");
			}
		});
		// A long press asks for confirmation, then deletes the note at selectedPosition.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position - 1;
				confirmDelete();
				return true;
			}
		});
	}

	/** 新增修改记事本 TYPE:0--新增，1--修改 */
	private void saveNote(final String content) {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + timestamp);
		params.put("token", SignUtil.sign("" + timestamp, mUserId));
		params.put("content", UnicodeEscaper.escapeSurrogates(content));
		String url = "DDXMAddNote.ashx";
		// Captured now, because a tap on another row before the reply arrives would change
		// editMode and selectedPosition.
		final int mode = editMode;
		final NoteInfo edited = mode == 1 ? adapter.getItems().get(selectedPosition) : null;
		if (editMode == 1) {
			// The edit endpoint identifies the note by its record id; the add request has none.
			params.put("recid", "" + adapter.getItems().get(selectedPosition).getRecID());
			url = "DDXMEditNote.ashx";
		}
		HttpUtils.request(mContext, url, params, new HttpCallback() {

			@Override
			public void onResponse(String content) {
				String des = "";
				int code = -999;
				try {
					JSONObject obj = new JSONObject(content);
					// A missing code defaults to 1, and -999 stays only when the body is not JSON.
					code = obj.optInt("code", 1);
					des = obj.optString("des");
					if (code > 0) {
						NoteInfo info = JSON.parseObject(obj.optString("result"), NoteInfo.class);
						// The mode and the edited note are those of the request. A new note is
						// inserted at the top; an edit replaces its row in place.
						if (mode == 0)
							adapter.addItem(0, info);
						else if (adapter.getItems().contains(edited))
							adapter.setItem(adapter.getItems().indexOf(edited), info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failures show the server text, plus a generic message when the body was not
				// JSON.
				if (code <= 0) {
					if (!TextUtils.isEmpty(des))
						ToastUtils.show(des);
					if (code == -999)
						ToastUtils.show(R.string.error_uniknown_query);
				}
			}
		});
	}

	/** 删除记事本 */
	private void deleteNote() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + timestamp);
		params.put("token", SignUtil.sign("" + timestamp, mUserId));
		// Relies on selectedPosition, which was set by the tap or long press that led here.
		final NoteInfo deleting = adapter.getItems().get(selectedPosition);
		params.put("recid", "" + deleting.getRecID());
		HttpUtils.request(mContext, "XMDelNote.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String content) {
				String des = "";
				int code = -999;
				try {
					JSONObject obj = new JSONObject(content);
					code = obj.optInt("code", 1);
					des = obj.optString("des");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (code > 0) {
					// The note sent, wherever it is now; gone after a refresh.
					adapter.getItems().remove(deleting);
					adapter.notifyDataSetChanged();
				}
				// Unlike saveNote, the server message is shown on success too.
				if (!TextUtils.isEmpty(des))
					ToastUtils.show(des);
				if (code == -999)
					ToastUtils.show(R.string.error_uniknown_query);
			}
		});
	}

	/** 获取记事本记录 */
	private void loadNotes() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("timestamp", "" + timestamp);
		params.put("token", SignUtil.sign("" + timestamp, mUserId));
		params.put("pagenum", "" + pageIndex);
		// Kept so the reply can be compared with the page that is current when it arrives.
		final int page = pageIndex;
		params.put("isaes", "1");/** 当值为1时加密传输 */

		HttpUtils.request(mContext, "DDXMGetNoteList.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String content) {
				// A refresh started since this request makes its page stale.
				if (page != pageIndex) {
					return;
				}
				int code = -999;
				String des = "";
				try {
					JSONObject obj = new JSONObject(content);
					code = obj.optInt("code", 1);
					des = obj.optString("des");
					if (code > 0) {
						noteList = JSON.parseArray(obj.optString("result"), NoteInfo.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (code > 0) {
						// Page 0 replaces the list and ends the refresh indicator; later pages
						// append and end load-more.
						if (pageIndex == 0) {
							adapter.setItems(noteList);
							listView.stopRefresh();
						} else {
							adapter.addItems(noteList);
							listView.stopLoadMore();
						}
						// A successful page enables loading the next one.
						listView.setPullLoadEnable(true);
					} else {
						if (!TextUtils.isEmpty(des))
							ToastUtils.show(des);
						if (code == -999)
							ToastUtils.show(R.string.error_uniknown_query);
						listView.setPullLoadEnable(false);
						// A failed later page undoes the increment made in onLoadMore, so the next
						// attempt asks for the same page. For example, failing on page 2 sets
						// pageIndex back to 1, and the next load-more requests 2 again.
						if (pageIndex > 0)
							pageIndex--;
						else if (code == 0) {
							adapter.setItems(null);
						}
						// Both indicators are stopped, since the failure may come from either a
						// refresh or a load-more.
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 删除记事本 */
	private void confirmDelete() {
		AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
		builder.setMessage(R.string.notepad_delete_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deletes the note at selectedPosition, which the long press set.
				deleteNote();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notepad);
		findById();
		onClickListener();
		loadNotes();
	}

	@Override
	public void onRefresh() {
		// Disabled so that no load-more can start until the first page returns.
		listView.setPullLoadEnable(false);
		pageIndex = 0;
		loadNotes();
	}

	@Override
	public void onLoadMore() {
		pageIndex++;
		loadNotes();
	}

}
