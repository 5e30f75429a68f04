/*
 * Lists saved capture records from LitePal, newest id first, and keeps the toolbar title showing
 * their count. Tapping a row opens its image in GestureImagePagerActivity. The row's delete button
 * and the clear-all action each confirm first, then delete the files on disk and the database
 * rows. The list is queried again on every onResume and handed to the adapter.
 */
package com.daldaria.beifen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.CaptureInfoAdapter;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.data.CaptureInfoDB;
import com.daldaria.beifen.util.AppUtils;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

public class CaptureRecordActivity extends BaseActivityForPrivacy {
    private ListView listView;
    private CaptureInfoAdapter adapter;
    /**
     * Null until the first onResume loads it, and replaced by a fresh query on every resume.
     */
    private List<CaptureInfoDB> captureList;
    /**
     * Set by a row's delete button just before the confirm dialog opens, and read when the
     * deletion is confirmed.
     */
    private int selectedPosition;

    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.clear_all);
        listView = findViewById(R.id.capture_record_list);
        // captureList is still null here; onResume supplies the items before the list is shown.
        adapter = new CaptureInfoAdapter(mContext, captureList);
        listView.setAdapter(adapter);
    }

    private void showClearAllDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.clear_all_confirm)
                .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletes the file of every record in the list last loaded by onResume,
                        // then removes every CaptureInfoDB row.
                        for (CaptureInfoDB infoDB : captureList) {
                            File file = new File(infoDB.getPath());
                            file.delete();
                        }
                        LitePal.deleteAll(CaptureInfoDB.class);
                        // Passing null clears the adapter's items, and the title returns to the
                        // empty-list text.
                        adapter.setItems(null);
                        toolbar_title.setText(R.string.capture_list_text);
                        toolbar_tv_right.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Looks up the record at the position saved when its delete button was
                        // tapped, then deletes its file, then its row by id, and then removes it
                        // from the adapter.
                        CaptureInfoDB infoDB = adapter.getItems().get(selectedPosition);
                        File file = new File(infoDB.getPath());
                        file.delete();
                        LitePal.delete(CaptureInfoDB.class, infoDB.getID());
                        adapter.removeItem(selectedPosition);

                        // The count shown is read from captureList; at 0 the plain title is shown
                        // and clear-all is hidden.
                        if (captureList.size() > 0) {
                            toolbar_title.setText(getResources().getString(R.string.capture_list_title,
                                    captureList.size()));
                            toolbar_tv_right.setVisibility(View.VISIBLE);
                        } else {
                            toolbar_title.setText(R.string.capture_list_text);
                            toolbar_tv_right.setVisibility(View.GONE);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearAllDialog();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CaptureInfoDB infoDB = adapter.getItems().get(position);
                Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                Bundle bundle = new Bundle();
                // The viewer gets a one-element array holding this record's path, together with
                // the row's position in the list.
                bundle.putStringArray("intent_images", new String[]{infoDB.getPath()});
                bundle.putInt("intent_position", position);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Listens to the del_item_btn view inside each row rather than to the row itself.
        adapter.setClickListener(R.id.del_item_btn, new BaseListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View clickView, View itemView, Integer position, Object object) {
                selectedPosition = position;
                showDeleteDialog();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.capture_record_list);
        findById();
        onClickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so records added while this screen was hidden appear when it
        // returns.
        captureList = LitePal.order("id desc").find(CaptureInfoDB.class);
        if (captureList.size() > 0) {
            toolbar_title.setText(getResources().getString(R.string.capture_list_title, captureList.size()));
            toolbar_tv_right.setVisibility(View.VISIBLE);
        } else {
            toolbar_title.setText(R.string.capture_list_text);
            toolbar_tv_right.setVisibility(View.GONE);
        }
        adapter.setItems(captureList);
    }
}
