/*
 * Hosts the app's main screen as four tabs: PrivacyFolderActivity for pictures (intent_type 0) and
 * for videos (intent_type 1), then TransmitActivity and AccountActivity. onCreate must run
 * initViews before initTabs and initListeners, because both read the tabHost and addLayout that
 * initViews assigns. The add button opens a popup whose items request runtime permissions through
 * Acp and then start album picking, photo or video capture, or voice recording. onActivityResult
 * handles the returned captures and picks, saving a LoadInfoForDB upload record for photos and
 * switching to the upload tab. currentTab, the tab highlight and the TabHost's current tab are
 * kept in step by onClick, showUploadTab and updateTabSelection.
 */
package com.daldaria.beifen.activity;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.PermissionConstants;
import com.daldaria.beifen.view.popupwindow.CaptureMenuPopup;
import com.daldaria.beifen.view.popupwindow.AddMenuPopup;
import com.githang.statusbar.StatusBarCompat;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

public class MainTabActivity extends TabActivity implements View.OnClickListener {
    private Context context;
    private TabHost tabHost;
    /**
     * Index of the shown tab, from 0 to 3 in the order initTabs adds the tabs. It starts at 0, so
     * the picture tab is selected on creation.
     */
    private int currentTab = 0;
    private View picTab, videoTab, uploadTab, accountTab;
    private CaptureMenuPopup captureMenuPopup;
    private AddMenuPopup addMenuPopup;
    private LinearLayout addLayout;
    /**
     * Opened as "pre_calc" in onCreate. It holds the is_open_shoot flag, the pic_name_num counter
     * and the upload token strings read by onActivityResult.
     */
    protected SharedPreferences prefs;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no created
     * activity is alive.
     */
    private static MainTabActivity instance;
    /**
     * Carries the capture file path from the moment the camera is launched with request 111 until
     * onActivityResult stores it in the upload record. It stays empty until the first capture.
     */
    private String pendingPicPath = "";

    /**
     * Binds the four tab views and the add button, and shows the current upload count on the
     * badge; it needs the content view to be set already.
     */
    private void initViews() {
        tabHost = getTabHost();
        picTab = findViewById(R.id.lay_tab_pic);
        videoTab = findViewById(R.id.lay_tab_video);
        uploadTab = findViewById(R.id.lay_tab_upload);
        accountTab = findViewById(R.id.lay_tab_account);
        addLayout = (LinearLayout) findViewById(R.id.lay_toolbar_addImage);
        ((ImageView) picTab.findViewById(R.id.img_toolbar_iv_tab)).setImageResource(R.drawable.main_tab_pic);
        ((TextView) picTab.findViewById(R.id.txt_tab)).setText(R.string.tab_pic);
        ((ImageView) videoTab.findViewById(R.id.img_toolbar_iv_tab)).setImageResource(R.drawable.main_tab_video);
        ((TextView) videoTab.findViewById(R.id.txt_tab)).setText(R.string.tab_video);
        ((ImageView) uploadTab.findViewById(R.id.img_toolbar_iv_tab)).setImageResource(R.drawable.main_tab_upload);
        ((TextView) uploadTab.findViewById(R.id.txt_tab)).setText(R.string.tab_upload);
        ((ImageView) accountTab.findViewById(R.id.img_toolbar_iv_tab)).setImageResource(R.drawable.main_tab_account);
        ((TextView) accountTab.findViewById(R.id.txt_tab)).setText(R.string.tab_account);
        picTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        uploadTab.setOnClickListener(this);
        accountTab.setOnClickListener(this);
        // With currentTab still 0, this marks the picture tab selected and sets a white status
        // bar.
        updateTabSelection(currentTab);
        // Counts every LoadInfoForDB row whose status column is not "6" and passes the count to
        // setBadgeCount. When no row matches, the size is 0 and the badge is hidden.
        final List<LoadInfoForDB> loadingList = LitePal.where("status <> ?", "6").find(
                LoadInfoForDB.class);
        setBadgeCount(loadingList.size());
    }

    // 返回单例实例
    public static MainTabActivity getInstance() {
        // Returns null before onCreate and after onDestroy, so callers must check the result.
        return instance;
    }

    /**
     * The order of the addTab calls fixes the tab indexes: pic 0, video 1, upload 2, account 3.
     * updateTabSelection, onClick and showUploadTab depend on those numbers.
     */
    private void initTabs() {
        Intent picIntent = new Intent(this, PrivacyFolderActivity.class);
        picIntent.putExtra("intent_type", 0);
        addTabWithTitleRes("pic", R.string.tab_pic, picIntent,
                R.drawable.main_tab_pic);

        Intent videoIntent = new Intent(this, PrivacyFolderActivity.class);
        videoIntent.putExtra("intent_type", 1);
        addTabWithTitleRes("video", R.string.tab_video, videoIntent,
                R.drawable.main_tab_video);

        Intent transmitIntent = new Intent(this, TransmitActivity.class);
        addTabWithTitleRes("upload", R.string.tab_upload, transmitIntent,
                R.drawable.main_tab_upload);

        Intent accountIntent = new Intent(this, AccountActivity.class);
        addTabWithTitleRes("account", R.string.tab_account, accountIntent,
                R.drawable.main_tab_account);
        // Shows the tab matching currentTab, which is 0 at this point, so the TabHost agrees with
        // the highlight set in initViews.
        tabHost.setCurrentTab(currentTab);
    }

    // 根据所单击的上面tab更新为选择状态
    private void updateTabSelection(int index) {
        if (index == 0) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorWhite));
            picTab.setSelected(true);
            videoTab.setSelected(false);
            uploadTab.setSelected(false);
            accountTab.setSelected(false);
        } else if (index == 1) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorWhite));
            picTab.setSelected(false);
            videoTab.setSelected(true);
            uploadTab.setSelected(false);
            accountTab.setSelected(false);
        } else if (index == 2) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorWhite));
            picTab.setSelected(false);
            videoTab.setSelected(false);
            uploadTab.setSelected(true);
            accountTab.setSelected(false);
        } else if (index == 3) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorStatusBar));
            picTab.setSelected(false);
            videoTab.setSelected(false);
            uploadTab.setSelected(false);
            accountTab.setSelected(true);
        }

    }

    /**
     * The capture popup is built once here and reused. The add popup is rebuilt on every tap of
     * addLayout, so it reads the current is_open_shoot value each time.
     */
    private void initListeners() {
        captureMenuPopup = new CaptureMenuPopup(context, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (captureMenuPopup != null) {
                    captureMenuPopup.dismiss();
                }
                Intent intent = new Intent();
                switch (view.getId()) {
                    case R.id.lay_capture_picture: //拍照
                        Acp.getInstance(context)
                                .request(new AcpOptions.Builder()
                                        .setPermissions(Manifest.permission.CAMERA)
                                        .setRationalMessage(getString(R.string.rationale_reason_camera))
                                        .setDeniedMessage(getString(R.string.rationale_why_camera))
                                        .build(), new AcpListener() {

                                    @Override
                                    public void onGranted() {
                                        // Creates the image directory if it is missing, so the
                                        // empty capture file below can be created.
                                        File dir = new File(Constants.imageDir);
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                        String name = "pic_" + System.currentTimeMillis() + ".jpg";
                                        // The name is appended directly, with no separator added,
                                        // so Constants.imageDir must already end with one.
                                        pendingPicPath = Constants.imageDir + name;
                                        File captureFile = new File(pendingPicPath);
                                        // If createNewFile throws, the exception is dropped, and
                                        // the exists check below then decides whether the camera
                                        // starts.
                                        try {
                                            captureFile.createNewFile();
                                        } catch (Exception e) {

                                        }
                                        if (captureFile.exists()) {
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                Uri contentUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", captureFile);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                                            } else {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                                            }
                                            // Request code 111 routes the camera's result to the
                                            // photo branch of onActivityResult.
                                            startActivityForResult(intent, 111);
                                            // Set while the external camera is in front. The 111
                                            // branch of onActivityResult resets it 500 ms after
                                            // the result arrives.
                                            BaseActivity.mIsPausePrivate = true;
                                        }
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermission) {

                                    }
                                });
                        break;
                    case R.id.lay_capture_video: //拍摄视频
                        // Video capture needs both CAMERA and RECORD_AUDIO before
                        // RecorderVideoActivity starts with request code 112.
                        Acp.getInstance(context).request(new AcpOptions.Builder()
                                        .setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                                        .setRationalMessage(getString(R.string.rationale_reason_camera_video)).setDeniedMessage(getString(R.string.rationale_why_camera_video)).build(),
                                new AcpListener() {

                                    @Override
                                    public void onGranted() {

                                        Intent intent = new Intent(context, RecorderVideoActivity.class);
                                        startActivityForResult(intent, 112);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermission) {

                                    }
                                });
                        break;
                    default:
                        break;
                }

            }
        });
        addLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The second argument is read from prefs on each tap, with false as the default
                // when the key is unset.
                addMenuPopup = new AddMenuPopup(context, prefs.getBoolean("is_open_shoot", false), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (addMenuPopup != null) {
                            addMenuPopup.dismiss();
                        }
                        // This intent is used only by the voice branch. The other branches build
                        // their own inside the permission callbacks.
                        Intent intent = new Intent();
                        switch (view.getId()) {
                            case R.id.lay_add_album: //选择图片
                                Acp.getInstance(context)
                                        .request(new AcpOptions.Builder()
                                                .setPermissions(PermissionConstants.STORAGE)
                                                .setRationalMessage(getString(R.string.rationale_reason_storage_photo))
                                                .setDeniedMessage(getString(R.string.rationale_why_storage_photo))
                                                .build(), new AcpListener() {

                                            @Override
                                            public void onGranted() {
                                                // Picking images: intent_type 0 selects pictures,
                                                // and request code 103 makes a RESULT_OK return
                                                // switch to the upload tab.
                                                Intent intent = new Intent(context, AlbumImageGridActivity.class);
                                                intent.putExtra("intent_is_upload", true);
                                                intent.putExtra("intent_type", 0);
                                                startActivityForResult(intent, 103);
                                            }

                                            @Override
                                            public void onDenied(List<String> deniedPermission) {

                                            }
                                        });
                                break;
                            case R.id.lay_add_capture: //打开相机
                                // Opens the second popup anchored to the add button, as the add
                                // menu was; the tapped item left with the dismissed add menu.
                                captureMenuPopup.showAtLocation(addLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                break;
                            case R.id.lay_add_voice: //录音
                                // Voice recording starts with no permission request here and no
                                // result expected.
                                intent.setClass(context, RecordSoundActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.lay_add_video: //选择视频
                                Acp.getInstance(context)
                                        .request(new AcpOptions.Builder()
                                                        .setPermissions(PermissionConstants.STORAGE)
                                                        .setRationalMessage(getString(R.string.rationale_reason_storage_photo))
                                                        .setDeniedMessage(getString(R.string.rationale_why_storage_photo))
                                                        .build(),
                                                new AcpListener() {

                                                    @Override
                                                    public void onGranted() {
                                                        // Same flow as album picking, but intent_type 1
                                                        // selects videos, sharing request code 103.
                                                        Intent intent = new Intent(context, AlbumImageGridActivity.class);
                                                        intent.putExtra("intent_is_upload", true);
                                                        intent.putExtra("intent_type", 1);
                                                        startActivityForResult(intent, 103);
                                                    }

                                                    @Override
                                                    public void onDenied(List<String> deniedPermission) {

                                                    }
                                                });
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Anchored to the tapped add button. The capture popup opens at the same anchor
                // when its menu item is chosen.
                addMenuPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * Resolves the label string resource, then builds the tab through addTabWithLabel.
     */
    private void addTabWithTitleRes(String tag, int label, Intent content,
                                    int icon) {
        addTabWithLabel(tag, getResources().getString(label), content, icon);
    }

    /**
     * Each call inflates a new tab_menu_indicator view with the given icon and label, and
     * registers a TabSpec under the tag with the activity intent as content.
     */
    private void addTabWithLabel(String tag, String label, Intent content,
                                 int icon) {
        View indicatorView = LayoutInflater.from(this).inflate(
                R.layout.tab_menu_indicator, null);
        ImageView iconIV = (ImageView) indicatorView
                .findViewById(R.id.img_toolbar_iv_tab);
        iconIV.setImageResource(icon);
        TextView nameTV = (TextView) indicatorView.findViewById(R.id.txt_tab);
        nameTV.setText(label);
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(indicatorView)
                .setContent(content);
        tabHost.addTab(spec);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_DOWN is caught. It opens CalcActivity and returns true, so
        // the activity is not finished. Every other key event goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            startActivity(new Intent(context, CalcActivity.class));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Used after a successful pick or capture. It updates currentTab, the TabHost and the
     * highlight together, so the tab-bar clicks keep comparing against the right index.
     */
    public void showUploadTab() {
        currentTab = 2;
        tabHost.setCurrentTab(2);
        updateTabSelection(currentTab);
    }

    /**
     * Simulates a tap on the add button, which opens the add menu. It relies on initListeners
     * having set the click listener.
     */
    public void openAddMenu() {
        addLayout.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 103:
                if (resultCode == RESULT_OK) {
                    showUploadTab();
                }
                break;
            case 111://照相返回
                // The reset runs 500 ms later whether or not the capture succeeded.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        BaseActivity.mIsPausePrivate = false;
                    }
                }, 500);

                if (resultCode == RESULT_OK) {
                    LoadInfoForDB loadInfo = new LoadInfoForDB();
                    // Display names come from a counter in prefs. For example, a stored 4 becomes
                    // 5, the record is named 5.jpg, and 5 is written back. The real file keeps its
                    // pic_<millis>.jpg path.
                    int number = prefs.getInt("pic_name_num", 0);
                    number++;
                    loadInfo.setFileName(number + ".jpg");
                    // commit writes synchronously, so the next capture reads the increased number
                    // even if it follows at once.
                    prefs.edit().putInt("pic_name_num", number).commit();
                    loadInfo.setFolderID(0);
                    loadInfo.setFilePath(pendingPicPath);
                    loadInfo.setLoadType(1);//上传
                    loadInfo.setPicType(0);//图片
                    loadInfo.setStatus(1);
                    // The size is read from the file the camera wrote to pendingPicPath.
                    loadInfo.setSize(new File(pendingPicPath).length());
                    loadInfo.setCreateTime(new Date().getTime());
                    loadInfo.setIsMustDelLocalPath(true);
                    // Token values are copied from prefs. A missing key yields an empty string.
                    loadInfo.setUpTokenPic(prefs.getString(Constants.uptokenPicKey, ""));
                    loadInfo.setUpTokenVideo(prefs.getString(Constants.uptokenVideoKey, ""));
                    loadInfo.setUpTokenID(prefs.getString(Constants.uptokenIdKey, ""));
                    loadInfo.save();
                    showUploadTab();
                    // A local broadcast stays inside this app's process, letting any registered
                    // receiver react to the new upload record.
                    Intent broadcastIntent = new Intent(
                            "com.daldaria.beifen.load");
                    broadcastIntent.putExtra(
                            "intent_broadcast", 0);
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(broadcastIntent);
                }
                break;
            case 112://录像返回
                if (resultCode == RESULT_OK) {
                    // VideoCamera.stop() has already queued the recording and sent the broadcast.
                    showUploadTab();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Each branch returns early when its tab is already current, so tapping the shown tab
        // neither reloads it nor resets the status bar color.
        switch (view.getId()) {
            case R.id.lay_tab_pic:
                if (currentTab == 0) return;
                currentTab = 0;
                tabHost.setCurrentTab(0);
                updateTabSelection(currentTab);
                break;
            case R.id.lay_tab_video:
                if (currentTab == 1) return;
                currentTab = 1;
                tabHost.setCurrentTab(1);
                updateTabSelection(currentTab);
                break;
            case R.id.lay_tab_upload:
                if (currentTab == 2) return;
                currentTab = 2;
                tabHost.setCurrentTab(2);
                updateTabSelection(currentTab);
                break;
            case R.id.lay_tab_account:
                if (currentTab == 3) return;
                currentTab = 3;
                tabHost.setCurrentTab(3);
                updateTabSelection(currentTab);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters. The layout must be set before initViews looks up views, and context and prefs
     * are assigned before the listeners that use them are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        instance = this;
        context = this;
        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        initViews();
        initTabs();
        initListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference, so getInstance stops returning this destroyed activity.
        instance = null;
    }

    /**
     * The upload service is started through AppUtils.startServiceCompat on every resume, not just
     * on creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent uploadIntent = new Intent(context, UploadService.class);
        AppUtils.startServiceCompat(context, uploadIntent);
    }

    // 设置上传上角标
    public void setBadgeCount(final int count) {
        final TextView badgeView = (TextView) uploadTab.findViewById(R.id.txt_msg_count);
        if (badgeView == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    badgeView.setText(count + "");
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setText("");
                    badgeView.setVisibility(View.GONE);
                }
            }
        });

    }
}
