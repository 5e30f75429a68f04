/*
 * Shows the user's private folders of one type (0 or 1, read from the intent_type extra) in a
 * list, and lets the user add, rename, delete and set a cover for them while keeping a local
 * LitePal copy in step with the server. Each server call builds a map with a timestamp, the user
 * id and a token signed from both, sends it through HttpUtils, and reads code and des in its
 * callback; most successful changes end by calling loadFolderList again. loadFolderList merges the
 * server list into the database, fills the adapter, may show notice dialogs and then records the
 * chosen folder in preferences. A long press or the more icon stores selectedFolder and
 * selectedFolderId, which the popup's edit, delete and cover actions read later. Setting a cover
 * runs through two child screens, a background compress-and-encrypt step and a Qiniu upload, and
 * ends with editFolder sending the uploaded key.
 */
package com.daldaria.beifen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.FolderAdapter;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.FolderInfo;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.BitmapUtil;
import com.daldaria.beifen.util.EncryptUtil;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.PermissionConstants;
import com.daldaria.beifen.util.SignUtil;
import com.daldaria.beifen.util.UnicodeEscaper;
import com.daldaria.beifen.view.popupwindow.FolderPopupWindow;
import com.hjq.toast.ToastUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class PrivacyFolderActivity extends BaseActivityForPrivacy {

	/**
	 * Picks the folder kind for every request, query and preference key; 0 selects the picture
	 * token, title and keys, 1 the video ones, and any other value matches neither branch.
	 */
	private int folderType = 0;
	/**
	 * Starts as the cached database rows and is replaced by each parsed server result.
	 */
	private List<FolderInfo> folderList;

	private ListView listView;
	private View headerView;

	private FolderAdapter folderAdapter;
	private FolderPopupWindow folderPopup;
	private View.OnClickListener popupClickListener;

	/**
	 * Set together with selectedFolderId by a long press or the more icon, and read later by the
	 * popup actions, so both always refer to the last folder the user acted on.
	 */
	private FolderInfo selectedFolder;
	private int selectedFolderId;
	private String folderName;
	private String uploadToken;
	/**
	 * Path of the cropped image returned by the crop screen; it is compressed, uploaded and then
	 * deleted.
	 */
	private String imagePath;
	/**
	 * Upload key returned by Qiniu, sent as value1 when editFolder is called with "pic".
	 */
	private String uploadedPicUrl;
	private UploadManager uploadManager;

	/**
	 * Set by addFolder so that the next successful list load scrolls to the new folder, then
	 * cleared.
	 */
	private boolean scrollToBottom;
	/**
	 * Copied from the stored ext5 flag on each item tap; 1 makes the tap show the notice instead
	 * of opening the folder.
	 */
	private int adLimitFlag;
	private String adTitle;
	private String adMessage;
	private String adUrl;

	private AlertDialog editDialog;
	private AlertDialog noticeDialog;
	private ProgressDialog progressDialog = null;// 上传进度框
	/**
	 * Cleared on the first notice shown from the list response, so that notice appears at most
	 * once per instance of this screen.
	 */
	private boolean adPending = true;// 广告标志

	/**
	 * Static so that another screen can ask for a reload; onResume clears the flag for this
	 * screen's type and reloads.
	 */
	public static boolean picNeedRefresh;
	public static boolean videoNeedRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: findById creates the adapter that setItems fills, and
		// onClickListener needs listView and folderAdapter to exist already.
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
		setContentView(R.layout.activity_privacy_folder);
		folderType = getIntent().getIntExtra("intent_type", 0);
		findById();
		onClickListener();
		// The cached rows fill the list at once, and the network load that follows replaces them
		// when it answers.
		folderList = LitePal.where("pictype = ?", "" + folderType).find(
				FolderInfo.class);
		folderAdapter.setItems(folderList);
		loadFolderList();
		if (folderType == 0) {
			// The token request is async; the preference read below uses any token saved earlier,
			// and the callback overwrites uploadToken once new tokens arrive.
			loadUploadToken();
		}
		uploadManager = new UploadManager(new Configuration.Builder().useHttps(false)
				.zone(HttpUtils.uploadZone(this)).build());
		if (folderType == 0) {
			uploadToken = mPreferences.getString(Constants.uptokenPicKey, "");
		} else if (folderType == 1) {
			uploadToken = mPreferences.getString(Constants.uptokenVideoKey, "");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the flag that matches this screen's type is consumed, so a picture screen leaves a
		// pending video refresh in place.
		if (folderType == 0 && picNeedRefresh) {
			picNeedRefresh = false;
			loadFolderList();
		} else if (folderType == 1 && videoNeedRefresh) {
			videoNeedRefresh = false;
			loadFolderList();
		}
	}

	/**
	 * Sends folderName, the dialog's latest text, with surrogate characters escaped; uptokenid is
	 * the id that loadUploadToken stored.
	 */
	private void addFolder() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", folderType + "");
		params.put("uptokenid", mPreferences.getString(Constants.uptokenIdKey, ""));
		params.put("foldername", UnicodeEscaper.escapeSurrogates(folderName));
		params.put("token", SignUtil.sign(timestamp + "", mUserId));
		HttpUtils.request(mContext, "XMAddFolder.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					// -999 marks a body that could not be parsed; a parsed body with no code field
					// defaults to 1 and counts as success.
					int code = -999;
					String desc = "";
					JSONObject json;
					try {
						json = new JSONObject(body);
						code = json.optInt("code", 1);
						desc = json.optString("des");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						scrollToBottom = true;
						loadFolderList();
					} else if (code == -999) {
						ToastUtils.show(R.string.error_uniknown_query);
					}
					// The server's des text is shown on both success and failure.
					if (!TextUtils.isEmpty(desc)) {
						ToastUtils.show(desc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Uses selectedFolderId for the request and keeps the selected folder object so the local row
	 * can be removed once the server confirms.
	 */
	private void deleteFolder() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", folderType + "");
		params.put("folderid", selectedFolderId + "");
		params.put("token", SignUtil.sign(timestamp + "", mUserId));

		final FolderInfo deleting = selectedFolder;
		HttpUtils.request(mContext, "XMDelFolder.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					int code = -999;
					String desc = "";
					JSONObject json;
					try {
						json = new JSONObject(body);
						code = json.optInt("code", 1);
						desc = json.optString("des");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (code > 0) {
						// The folder picked when the request was sent, not whichever is picked now.
						LitePal.delete(FolderInfo.class, deleting.getID());
						loadFolderList();
					} else if (code == -999) {
						ToastUtils.show(R.string.error_uniknown_query);
					} else if (!TextUtils.isEmpty(desc)) {
						showMessageDialog(desc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Fetches this type's folders and notice fields; on success it merges them into the database,
	 * refreshes the adapter, honours scrollToBottom and then calls saveDefaultFolder, which reads
	 * the adapter items just set.
	 */
	private void loadFolderList() {
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", folderType + "");
		params.put("token", SignUtil.sign(timestamp + "", mUserId));
		params.put("versionid", AppUtils.getVersionId(mContext));

		HttpUtils.request(mContext, "DDAXMGetFolderList.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					JSONObject json;
					int code = -999;
					String desc = "", ext4 = "", ext6 = "";
					try {
						json = new JSONObject(body);
						code = json.optInt("code", 1);
						// The ext fields fill the notice dialog: ext holds the message, ext1 the
						// title, ext2 the button text, and ext6 an optional link.
						adMessage = json.optString("ext");
						adTitle = json.optString("ext1");
						adUrl = json.optString("ext2");
						desc = json.optString("ext3");
						ext4 = json.optString("ext4");
						if (folderType == 0) {
							// Only picture screens store ext5; the item click handler later
							// compares it with 1.
							int limitFlag = json.optInt("ext5");
							mPreferences.edit().putInt(Constants.vipExpireKey, limitFlag).commit();
						}
						ext6 = json.optString("ext6");
						// If parsing fails before this line, folderList keeps its previous value.
						folderList = JSON.parseArray(json.optString("result"), FolderInfo.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						// On the first successful load ever, a notice with flag 1 is shown,
						// falling back to built-in strings when ext3 or ext4 are empty, and the
						// flag is then saved as false.
						if (mPreferences.getBoolean(Constants.firstStartKey, true)) {
							if (TextUtils.isEmpty(desc)) {
								desc = mContext.getString(R.string.native_ad_title_multi);
							}
							if (TextUtils.isEmpty(ext4)) {
								ext4 = mContext.getString(R.string.native_ad_message_multi);
							}
							showAdDialog(desc, ext4, mContext.getString(R.string.native_ad_button_multi), "", 1);
							mPreferences.edit().putBoolean(Constants.firstStartKey, false).commit();
						}
						// showAdDialog returns at once while another notice is open, and adPending
						// is already cleared by then, so the notice is not offered again on this
						// instance.
						if (!TextUtils.isEmpty(adMessage) && folderType == 0 && adPending) {
							adPending = false;// 标志只显示一次
							showAdDialog(adTitle, adMessage, adUrl, ext6, 0);
						}

						// Server rows are matched to local rows by folderid: a match keeps its
						// local ID and is updated in place, a new folder is saved with this
						// screen's type, and local rows missing from the response are left in the
						// database.
						for (FolderInfo folderInfo : folderList) {
							FolderInfo dbInfo = LitePal.where("folderid = ?", "" + folderInfo.getFolderID())
									.findFirst(FolderInfo.class);
							if (dbInfo != null) {
								folderInfo.setID(dbInfo.getID());
								folderInfo.update(dbInfo.getID());
							} else {
								folderInfo.setPicType(folderType);
								folderInfo.save();
							}
						}
						folderAdapter.setItems(folderList);
						if (scrollToBottom) {
							scrollToBottom = false;
							// The list's positions count the header view too.
							listView.setSelection(listView.getCount() - 1);
						}

						saveDefaultFolder();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Requests both upload tokens and the token id; they are stored in preferences, the two tokens
	 * after SignUtil.encode, and the token for this screen's type is copied into uploadToken.
	 */
	private void loadUploadToken() {
		Long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("timestamp", timestamp + "");
		params.put("token", SignUtil.sign(timestamp + "", mUserId));

		HttpUtils.request(mContext, "DDXMGetToken.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					JSONObject json = new JSONObject(body);
					int code = json.optInt("code", 1);
					if (code > 0) {
						JSONObject jsonResult = json.getJSONObject("result");
						String tokenPic = jsonResult.optString("UpTokenPic");
						String tokenVideo = jsonResult.optString("UpTokenVideo");
						String tokenId = jsonResult.optString("UpTokenID");
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putString(Constants.uptokenPicKey, SignUtil.encode(tokenPic));
						editor.putString(Constants.uptokenVideoKey, SignUtil.encode(tokenVideo));
						editor.putString(Constants.uptokenIdKey, tokenId);
						editor.commit();
						if (folderType == 0) {
							uploadToken = mPreferences.getString(Constants.uptokenPicKey, "");
						} else if (folderType == 1) {
							uploadToken = mPreferences.getString(Constants.uptokenVideoKey, "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Keeps the saved folder for this type if it is still in the list, otherwise falls back to the
	 * folder marked default, and writes the id and name back. For example, with folders [id 1
	 * default "A", id 5 "B"], a saved id of 5 keeps 5 and "B", while a saved id of 9 becomes 1 and
	 * "A".
	 */
	private void saveDefaultFolder() {
		int defaultId = 0;
		String defaultName = "";
		int folderId = 0;
		if (folderType == 0) {
			folderId = mPreferences.getInt("pic_folderid", 0);
		} else if (folderType == 1) {
			folderId = mPreferences.getInt("video_folderid", 0);
		}

		boolean found = false;
		String folderName = "";
		List<FolderInfo> folders = folderAdapter.getItems();
		for (FolderInfo folder : folders) {
			// Scanning stops once the saved id matches, so only defaults at or before that folder
			// are seen; if nothing matches and several folders are marked default, the last one
			// wins.
			if (found == false) {
				if (folder.getFolderID() == folderId) {
					found = true;
					folderName = folder.getFolderName();
				}
				if (folder.getIsDefault() == 1) {
					defaultId = folder.getFolderID();
					defaultName = folder.getFolderName();
				}
			}
		}
		// With no match and no default, the stored id becomes 0 and the name empty.
		if (!found) {
			folderId = defaultId;
		} else {
			defaultName = folderName;
		}

		SharedPreferences.Editor editor = mPreferences.edit();
		if (folderType == 0) {
			editor.putInt("pic_folderid", folderId);
			editor.putString("pic_foldername", defaultName);
		} else if (folderType == 1) {
			editor.putInt("video_folderid", folderId);
			editor.putString("video_foldername", defaultName);
		}
		editor.commit();
	}

	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
		builder.setMessage(message).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 修改文件夹dialog
	 */
	private void showFolderEditDialog(final boolean isEdit) {
		// Builds the add or rename dialog; the confirm button stays disabled until the trimmed
		// text is non-empty, so whitespace-only names cannot be confirmed.
		AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);

		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edit, null);
		builder.setView(view);
		builder.setCancelable(false);
		TextView dialog_title = view.findViewById(R.id.dialog_title);
		final EditText et_name = (EditText) view.findViewById(R.id.et_name);
		TextView dialog_btn_cancel = view.findViewById(R.id.dialog_btn_cancel);
		final TextView dialog_btn_confirm = view.findViewById(R.id.dialog_btn_confirm);
		dialog_btn_confirm.setEnabled(false);
		dialog_btn_confirm.setTextColor(getResources().getColor(R.color.dialog_button_gray));
		// The watcher is attached before the rename prefill below, so setting the old name also
		// enables the confirm button.
		et_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = s.toString().trim();
				if (TextUtils.isEmpty(name)) {
					dialog_btn_confirm.setEnabled(false);
					dialog_btn_confirm.setTextColor(getResources().getColor(R.color.dialog_button_gray));
				} else {
					dialog_btn_confirm.setEnabled(true);
					dialog_btn_confirm.setTextColor(getResources().getColor(R.color.dialog_button_blue));
				}
			}
		});

		if (isEdit) {
			et_name.setText(folderName);
			et_name.setSelection(et_name.length());
			dialog_title.setText(R.string.dialog_edit_folder_name);
			et_name.setHint(R.string.dialog_edit_hint_folder_name);
		} else {
			dialog_title.setText(R.string.dialog_title_new_folder);
			et_name.setHint(R.string.dialog_edit_hint_folder_name);
		}
		dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDialog.dismiss();
			}
		});
		dialog_btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// folderName is the field that addFolder and editFolder send, so it must be set
				// before either call.
				folderName = et_name.getText().toString();
				if (TextUtils.isEmpty(folderName)) {
					ToastUtils.show(R.string.error_folder_name_empty);
				} else {
					editDialog.dismiss();
					if (isEdit) {
						editFolder("foldername");
					} else {
						addFolder();
					}
				}
			}
		});
		// The button listeners read editDialog at click time, and it is assigned here before the
		// dialog can receive any clicks.
		editDialog = builder.create();
		editDialog.show();
		AppUtils.showKeyboard(et_name);
	}

	/**
	 * Shows one notice at a time; noticeDialog is non-null while a notice is open, and both
	 * buttons reset it to null. Flag 1 makes the button open the main tab's add menu; any other
	 * flag opens url in a web view, or the VIP centre with buy type 2 when url is empty.
	 */
	private void showAdDialog(String title, String message, String button, String url, int flag) {
		if (noticeDialog != null)
			return;
		final int type = flag;
		final String mUrl = url;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogStyleNotice);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_notice, null);
		builder.setView(view);
		builder.setCancelable(false);
		noticeDialog = builder.create();
		TextView tvTitle = view.findViewById(R.id.dialog_title);
		TextView tvMessage = view.findViewById(R.id.dialog_message);
		TextView tvConfirm = view.findViewById(R.id.dialog_btn_notice);
		ImageView ivClose = view.findViewById(R.id.iv_close);

		LinearLayout linearLayout = view.findViewById(R.id.ll_root);
		ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
		// Multiplying before dividing keeps integer precision; a 1920-pixel-tall, 1080-pixel-wide
		// screen gives 1280 by 810.
		params.height = AppUtils.getScreenHeight(mContext) * 2 / 3;
		params.width = AppUtils.getScreenWidth(mContext) * 3 / 4;
		
		tvTitle.setText(title);
		tvMessage.setText(message);
		tvConfirm.setText(button);
		tvConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				noticeDialog.dismiss();
				noticeDialog = null;
				if (type == 1) {
					if (MainTabActivity.getInstance() != null) {
						MainTabActivity.getInstance().openAddMenu();
					}
				} else {
					Intent intent;
					if (!TextUtils.isEmpty(mUrl)) {
						intent = new Intent(mContext, WebViewActivity.class);
						intent.putExtra("intent_url", mUrl);
					} else {
						intent = new Intent(mContext, VIPCenterFragmentActivty.class);
						intent.putExtra("intent_buy_type", 2);
					}
					startActivity(intent);
				}
			}
		});
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				noticeDialog.dismiss();
				noticeDialog = null;
			}
		});
		noticeDialog.show();
	}

	/**
	 * key selects the field being changed: "foldername" sends the escaped folderName and "pic"
	 * sends uploadedPicUrl as value1, while any other key sends no value1.
	 */
	private void editFolder(String key) {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", folderType + "");
		params.put("folderid", selectedFolderId + "");
		params.put("key", key);
		if (key.equals("foldername")) {
			params.put("value1", UnicodeEscaper.escapeSurrogates(folderName));
		} else if (key.equals("pic")) {
			params.put("value1", uploadedPicUrl);
		}

		params.put("token", SignUtil.sign(timestamp + "", mUserId));

		HttpUtils.request(mContext, "XMEditFolder.ashx", params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					int code = -999;
					String desc = "";
					JSONObject json;
					try {
						json = new JSONObject(body);
						code = json.optInt("code", 1);
						desc = json.optString("des");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Success reloads the list, and a parse failure shows the unknown-error toast;
					// des is shown either way when present.
					if (code > 0) {
						loadFolderList();
					} else if (code == -999) {
						ToastUtils.show(R.string.error_uniknown_query);
					}
					if (!TextUtils.isEmpty(desc)) {
						ToastUtils.show(desc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * 上传图片到七牛服务器
	 *
	 * @param data 被压缩后的图片数据
	 */
	private void uploadPicture(byte[] data) {
		// Each upload gets a key built from the date name; the last argument to put is the
		// optional upload options, passed as null.
		String key = "DD." + AppUtils.getDateName() + ".jpg";
		uploadManager.put(data, key, uploadToken, new UpCompletionHandler() {

			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				// The progress dialog is closed whether or not the upload succeeded; on failure
				// nothing else happens and the temporary file is kept.
				AppUtils.dismissDialog(progressDialog, PrivacyFolderActivity.this);
				if (info.isOK()) {
					uploadedPicUrl = key;
					editFolder("pic");
					// 删掉临时文件
					File file = new File(imagePath);
					file.delete();
				}
			}
		}, null);
	}

	/**
	 * 压缩图片同时上传
	 *
	 */
	private void compressImageAndUpload() {
		// Decoding and compressing run off the main thread behind a non-cancellable progress
		// dialog.
		progressDialog = AppUtils.showProgress(mContext, getResources().getString(R.string.dialog_msg_uploading), false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = BitmapUtil.decodeFile(imagePath);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// If the image cannot be decoded, the dialog is closed and no upload starts.
				if (bitmap == null) {
					AppUtils.dismissDialog(progressDialog, PrivacyFolderActivity.this);
					return;
				}
				// JPEG at quality 60 shrinks the data before it is encrypted; uploadPicture is
				// called from this background thread.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

				// 图片加密
				uploadPicture(EncryptUtil.encryptBytes(out.toByteArray()));
			}
		}).start();
	}

	private void findById() {
		toolbar_iv_right.setImageResource(R.drawable.ic_action_new);
		toolbar_iv_right.setVisibility(View.VISIBLE);

		listView = (ListView) findViewById(R.id.listView);

		// The header occupies list position 0, which is why the click handlers below subtract one
		// from positions.
		headerView = LayoutInflater.from(mContext).inflate(R.layout.header_stub, null);
		ImageView iv_placeholder = headerView.findViewById(R.id.iv_placeholder);
		listView.addHeaderView(headerView);

		// folderList is still null here; onCreate fills the adapter right after this call.
		folderAdapter = new FolderAdapter(mContext, folderList);
		listView.setAdapter(folderAdapter);

		if (folderType == 0) {
			toolbar_title.setText(R.string.title_privacy_pic);
		} else if (folderType == 1) {
			toolbar_title.setText(R.string.title_privacy_video);
		}
	}

	private void onClickListener() {
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFolderEditDialog(false);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header, so it is ignored; position 3, for example, opens
				// adapter item 2.
				int itemIndex = position - 1;
				if (itemIndex < 0) {
					return;
				}

				// The value was stored from ext5 by loadFolderList; when it is 1 the tap shows the
				// notice with the last loaded texts and does not open the folder.
				adLimitFlag = mPreferences.getInt(Constants.vipExpireKey, 0);
				if (adLimitFlag == 1) {
					showAdDialog(adTitle, adMessage, adUrl, "", 0);
					return;
				}

				FolderInfo folderInfo = folderAdapter.getItems().get(itemIndex);
				Intent intent = new Intent();
				intent.setClass(mContext, PrivacyPicDetailActivity.class);
				intent.putExtra("intent_title", folderInfo.getFolderName());
				intent.putExtra("intent_folderid", folderInfo.getFolderID());
				intent.putExtra("intent_type", folderType);
				// Request code 101 makes onActivityResult reload the list when the detail screen
				// returns RESULT_OK.
				startActivityForResult(intent, 101);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int itemIndex = position - 1;
				if (itemIndex < 0) {
					return true;
				}

				// Saves the folder in the shared selection fields before the popup opens, because
				// the popup actions read those fields later.
				selectedFolder = folderAdapter.getItems().get(itemIndex);
				selectedFolderId = selectedFolder.getFolderID();
				folderPopup = new FolderPopupWindow(MainTabActivity.getInstance(), selectedFolder.getIsDefault(),
						popupClickListener);
				folderPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				return true;
			}
		});
		folderAdapter.setClickListener(R.id.iv_more, new BaseListAdapter.ItemClickListener() {

			@Override
			public void onItemClick(View v, View itemView, Integer position, Object obj) {
				// This position is used as an adapter index directly, with no header offset.
				selectedFolder = folderAdapter.getItems().get(position);

				selectedFolderId = selectedFolder.getFolderID();
				folderPopup = new FolderPopupWindow(MainTabActivity.getInstance(), selectedFolder.getIsDefault(),
						popupClickListener);
				folderPopup.showAtLocation(itemView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		// Assigned last, but the long press and more-icon handlers read the field only when
		// clicked, so it is set before any popup is created.
		popupClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (folderPopup != null) {
					folderPopup.dismiss();
				}
				switch (v.getId()) {
					case R.id.folder_btn_edit:
						folderName = selectedFolder.getFolderName();
						showFolderEditDialog(true);
						break;
					case R.id.folder_btn_delete:
						deleteFolder();
						break;
					case R.id.folder_btn_setcover:
						// Setting a cover asks for storage permission, then starts the album
						// picker with 103; a denial does nothing.
						Acp acp = Acp.getInstance(mContext);
						AcpOptions.Builder ab = new AcpOptions.Builder();
						ab.setPermissions(PermissionConstants.STORAGE);
						ab.setRationalMessage(mContext.getString(R.string.alert_camera_permission));
						ab.setDeniedMessage(mContext.getString(R.string.checkpermission_setting));
						acp.request(ab.build(), new AcpListener() {

							@Override
							public void onGranted() {
								Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
								startActivityForResult(intent, 103);
							}

							@Override
							public void onDenied(List<String> list) {

							}
						});
						break;
					default:
						break;
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with RESULT_OK are handled: 101 reloads, 103 passes the picked image to the
		// crop screen, and 107 compresses and uploads the cropped file.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 101:
					loadFolderList();// 刷新列表
					break;
				case 103:
					// The break sits inside the check; without data or extras, control falls into
					// case 107, whose identical check also fails, so nothing happens.
					if (data != null && data.getExtras() != null) {
						// 选择了新图片封面
						String imagePathNew = data.getExtras().getString("intent_image");
						Intent intent = new Intent(mContext, ImageFilterCropActivity.class);
						intent.putExtra("intent_path", imagePathNew);
						startActivityForResult(intent, 107);
						break;
					}
				case 107:
					if (data != null && data.getExtras() != null) {
						imagePath = data.getExtras().getString("intent_path");
						compressImageAndUpload();
					}
					break;
				default:
					break;
			}
		}
	}
}
