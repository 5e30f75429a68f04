/*
 * Shows a paged message board, lets the user post messages and, when the server reports admin
 * rights, delete one by long press. Every request sends userid, the current millisecond timestamp
 * and a token SignUtil builds from both. Replies are JSON in which a code above 0 means success,
 * des is a text for the user and result is the payload. onRefresh resets pageNum to 0 and
 * onLoadMore increases it before loadMessages runs. Page 0 replaces the list and later pages are
 * appended.
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.MsgBoardAdapter;
import com.daldaria.beifen.data.MsgBoardInfo;
import com.daldaria.beifen.openudid.DeviceIdHelper;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.SignUtil;
import com.daldaria.beifen.view.popupwindow.ReplyDialogFragment;
import com.daldaria.beifen.view.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 留言板页面
 */
public class MsgBoardActivity extends BaseActivityForPrivacy implements
        XListViewByAutoLoad.PullRefreshListener {
    private MsgBoardAdapter adapter;
    private XListViewByAutoLoad messageList;
    private List<MsgBoardInfo> messages;
    /**
     * Page requested by the latest loadMessages call, where 0 is the first page. A failed
     * load-more moves it back by one.
     */
    private int pageNum = 0;
    /**
     * Stays 0 until a list reply's ext field sets it. Once it is nonzero, later replies no longer
     * change it, and only the value 1 enables deletion by long press.
     */
    private int adminMode = 0;
    /**
     * Adapter index of the message chosen by long press. deleteMessage reads it after the confirm
     * dialog.
     */
    private int pendingDeletePosition;

    /**
     * Sets up the toolbar and list. Loading more starts disabled and is turned on only after a
     * page loads successfully. The adapter is given messages, which is still null at this point.
     */
    private void findById() {
        toolbar_title.setText(R.string.message_title);
        toolbar_iv_right.setImageResource(R.drawable.ic_reply);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        messageList = (XListViewByAutoLoad) findViewById(R.id.listview_message);
        messageList.setXListViewListener(this);
        messageList.setPullLoadEnable(false);
        adapter = new MsgBoardAdapter(mContext, messages);
        messageList.setAdapter(adapter);
    }

    /**
     * 发表留言
     */
    private void postMessage(String message) {
        // The timestamp string and the token are built from the same time value, so the signature
        // matches the timestamp that is sent.
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        params.put("timestamp", currentTime + "");
        params.put("token", SignUtil.sign(currentTime + "", mUserId));
        params.put("content", message);
        params.put("clientid", "2");
        params.put("clientModel", Build.MODEL);
        params.put("clientBrand", Build.MANUFACTURER);
        params.put("imei", DeviceIdHelper.getDeviceId());
        HttpUtils.request(mContext, "XMAddMessage.ashx",
                params, new HttpCallback() {

                    @Override
                    public void onResponse(String result) {
                        // -999 marks a reply that could not be parsed. If new JSONObject throws,
                        // the code stays -999 and the generic network error toast is shown. optInt
                        // defaults to 1, so a reply without a code counts as success.
                        int loadResultCode = -999;
                        String loadResultMsg = "";
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            loadResultCode = resultObj.optInt("code",
                                    1);
                            loadResultMsg = resultObj.optString("des");
                            if (loadResultCode > 0) {
                                MsgBoardInfo msg = JSON.parseObject(
                                        resultObj.optString("result"),
                                        MsgBoardInfo.class);
                                // A posted message is inserted at the top of the list, index 0,
                                // without reloading.
                                adapter.addItem(0, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // On failure the server's des text is shown if present. The network error
                        // toast is added only for the unparsed case.
                        if (loadResultCode <= 0) {
                            if (!TextUtils.isEmpty(loadResultMsg)) {
                                ToastUtils.show(loadResultMsg);
                            }
                            if (loadResultCode == -999) {
                                ToastUtils.show(R.string.error_network_other_exception);
                            }
                        }
                    }

                });

    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left toolbar icon acts like pressing the back key by sending a synthetic
                // ACTION_DOWN to onKeyDown.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a reply dialog with empty starting text. Its confirmed content goes to
                // postMessage.
                ReplyDialogFragment dialog = new ReplyDialogFragment();
                dialog.setup(mContext, "", new ReplyDialogFragment.ReplyListener() {
                    @Override
                    public void onReply(String content) {
                        postMessage(content);
                    }
                });
                dialog.show(getSupportFragmentManager(), "reply");
            }
        });
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Position 0 is skipped and later positions move down by one to get an adapter
                // index. The handler returns true in every case, so the long press is always
                // consumed.
                if (adminMode == 1 && position > 0) {
                    pendingDeletePosition = position - 1;
                    confirmDelete();
                }
                return true;
            }

        });
    }

    /**
     * 管理员删除
     */
    private void deleteMessage() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        params.put("timestamp", currentTime + "");
        params.put("token", SignUtil.sign(currentTime + "", mUserId));
        // The item is captured before the asynchronous request, so the success branch removes this
        // object and not whatever is at that index by then.
        final MsgBoardInfo deleting = adapter.getItems().get(pendingDeletePosition);
        params.put("recid", deleting.getRecID() + "");
        HttpUtils.request(mContext, "XMDelMsgAdmin.ashx",
                params, new HttpCallback() {

                    @Override
                    public void onResponse(String result) {
                        String loadResultMsg = "";
                        int loadResultCode = -999;
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            loadResultCode = resultObj.optInt("code",
                                    1);
                            loadResultMsg = resultObj.optString("des");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only a code above 0 removes the item. Unlike postMessage, the des text
                        // is shown on success as well as failure.
                        if (loadResultCode > 0) {
                            // The message sent, wherever it is now; gone after a refresh.
                            adapter.getItems().remove(deleting);
                            adapter.notifyDataSetChanged();
                        }
                        if (!TextUtils.isEmpty(loadResultMsg)) {
                            ToastUtils.show(loadResultMsg);
                        }
                        if (loadResultCode == -999) {
                            ToastUtils.show(R.string.error_network_other_exception);
                        }
                    }

                });
    }

    /**
     * 读取消息列表
     */
    private void loadMessages() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        params.put("timestamp", currentTime + "");
        params.put("token", SignUtil.sign(currentTime + "", mUserId));
        params.put("pagenum", pageNum + "");
        // Freezes the page number this request was sent for, so the reply can be compared with
        // pageNum when it arrives.
        final int page = pageNum;

        HttpUtils.request(mContext, "XMGetMessageList.ashx",
                params, new HttpCallback() {

                    @Override
                    public void onResponse(String result) {
                        // A refresh started since this request makes its page stale.
                        if (page != pageNum) {
                            return;
                        }
                        String loadResultMsg = "";
                        int loadResultCode = -999;
                        JSONObject resultObj;
                        try {
                            resultObj = new JSONObject(result);

                            loadResultCode = resultObj.optInt("code",
                                    1);
                            loadResultMsg = resultObj.optString("des");
                            // Admin rights are taken from the first reply with a nonzero ext.
                            // Later replies cannot reset them.
                            if (adminMode == 0) {
                                adminMode = resultObj.optInt("ext");
                            }
                            if (loadResultCode > 0) {
                                // messages is replaced only on success. A failed reply leaves the
                                // previous list object in place.
                                messages = JSON.parseArray(
                                        resultObj.optString("result"),
                                        MsgBoardInfo.class);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (loadResultCode > 0) {
                                // Page 0 replaces the adapter contents and ends the
                                // pull-to-refresh. Any later page is appended and ends the
                                // load-more. Either way, loading more is then enabled.
                                if (pageNum == 0) {
                                    adapter.setItems(messages);
                                    messageList.stopRefresh();
                                } else {
                                    adapter.addItems(messages);
                                    messageList.stopLoadMore();
                                }
                                messageList.setPullLoadEnable(true);
                            } else {
                                if (!TextUtils.isEmpty(loadResultMsg)) {
                                    ToastUtils.show(loadResultMsg);
                                }
                                if (loadResultCode == -999) {
                                    ToastUtils.show(R.string.error_network_other_exception);
                                }
                                messageList.setPullLoadEnable(false);
                                // A failed later page steps pageNum back, so the next load-more
                                // asks for the same page again. For example, page 2 fails, pageNum
                                // becomes 1, and the next onLoadMore requests 2. On page 0, only a
                                // code of exactly 0 clears the list.
                                if (pageNum > 0) {
                                    pageNum--;
                                } else if (loadResultCode == 0) {
                                    adapter.setItems(null);
                                }
                                // Both indicators are stopped, because the failure path does not
                                // track which gesture started the request.
                                messageList.stopRefresh();
                                messageList.stopLoadMore();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                });


    }


    /**
     * 删除提示框
     */
    private void confirmDelete() {
        // OK dismisses the dialog and runs deleteMessage for pendingDeletePosition. Cancel only
        // dismisses it.
        AlertDialog.Builder confirmDialog = AppUtils.createDialogBuilder(mContext);
        confirmDialog
                .setMessage(R.string.delete_album_confirm)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                deleteMessage();
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        confirmDialog.create().show();
    }


    /**
     * findById must run before onClickListener, because the long-press listener is attached to
     * messageList. The first load then requests page 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        findById();
        onClickListener();
        loadMessages();
    }

    /**
     * Loading more is disabled until the page 0 reply arrives, which turns it back on only if that
     * page succeeds.
     */
    @Override
    public void onRefresh() {
        messageList.setPullLoadEnable(false);
        pageNum = 0;
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        pageNum++;
        loadMessages();
    }

}
