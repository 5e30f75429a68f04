package com.daldaria.beifen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.LoadInfoAdapter;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.DownloadService;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.AppUtils;

import java.util.List;

import org.litepal.LitePal;

/**
 * The transfer tab: every upload and download row, newest first. The services' "load" broadcasts
 * keep it current, and each reload sets MainTabActivity's badge to the rows not yet done.
 */
public class TransmitActivity extends BaseActivityForPrivacy {

    /**
     * Set by screens that change the rows behind this list (SettingActivity clears the finished
     * ones); the list reloads at the next resume.
     */
    public static boolean needRefresh;

    private ListView listView;
    private TextView noSpaceText;
    private LoadInfoAdapter adapter;

    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 new rows, 1 one row changed, 2 one row finished. A space type of 1 comes with the
            // row that failed for want of space, after every queued upload was marked failed.
            int spaceType = intent.getIntExtra("intent_space_type", -1);
            if (spaceType >= 0) {
                noSpaceText.setVisibility(spaceType == 1 ? View.VISIBLE : View.GONE);
            }
            if (intent.getIntExtra("intent_broadcast", 0) != 1 || spaceType == 1
                    || !refreshRow(intent.getLongExtra("intent_typeid", -1))) {
                loadList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsStatusBar = false;
        setContentView(R.layout.activity_transmit);
        toolbar_title.setText(R.string.tab_upload);
        listView = (ListView) findViewById(R.id.transmit_list);
        noSpaceText = (TextView) findViewById(R.id.transmit_no_space);
        noSpaceText.setVisibility(mPreferences.getInt(Constants.spaceType, 0) == 1 ? View.VISIBLE : View.GONE);
        adapter = new LoadInfoAdapter(mContext, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        needRefresh = false;
        loadList();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(loadReceiver,
                new IntentFilter("com.daldaria.beifen.load"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            loadList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loadReceiver);
    }

    private void loadList() {
        List<LoadInfoForDB> list = LitePal.order("id desc").find(LoadInfoForDB.class);
        adapter.setItems(list);
        int count = 0;
        for (LoadInfoForDB info : list) {
            if (info.getStatus() != 6) count++;
        }
        if (MainTabActivity.getInstance() != null) {
            MainTabActivity.getInstance().setBadgeCount(count);
        }
    }

    /**
     * Reads the row again and redraws it in place. Returns false when the list does not hold it.
     */
    private boolean refreshRow(long id) {
        List<LoadInfoForDB> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                LoadInfoForDB row = LitePal.where("id = ?", "" + id).findFirst(LoadInfoForDB.class);
                if (row == null) return false;
                items.set(i, row);
                adapter.refreshItem(listView, i);
                return true;
            }
        }
        return false;
    }

    /**
     * A running row is paused through its service; a paused or failed one is queued again and its
     * service started to pick it up. Other rows are left alone.
     */
    private void onRowClick(int position) {
        LoadInfoForDB info = adapter.getItems().get(position);
        Intent intent = new Intent(mContext, info.getLoadType() == 1 ? UploadService.class : DownloadService.class);
        if (info.getStatus() == 2) {
            intent.putExtra("intent_load_pause", 1);
            // The service stores the pause without a broadcast, so the row shows it from here.
            info.setStatus(3);
            info.setUploadSpeed("");
        } else if (info.getStatus() == 3 || info.getStatus() == 4) {
            info.setStatus(1);
            info.update(info.getId());
        } else {
            return;
        }
        AppUtils.startServiceCompat(mContext, intent);
        adapter.refreshItem(listView, position);
    }
}
