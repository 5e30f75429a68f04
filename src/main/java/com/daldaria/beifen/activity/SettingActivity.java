/*
 * Settings screen that keeps several user options in the shared preferences inherited as
 * mPreferences and shows each one as a label, colour or switch image. onCreate loads the two
 * toggle flags and the share text, looks up the views, attaches the click listeners, then paints
 * every setting from the stored values. Sound and skin pickers are started for a result with codes
 * 108 and 109, and onActivityResult repaints only the matching label when the child returns
 * RESULT_OK. Clearing data goes through a confirm dialog and a storage permission request, then
 * runs on a worker thread and posts the UI update back to the main thread. Logout blanks the
 * stored credentials and starts the class named in the "launcher_classname" preference.
 */
package com.daldaria.beifen.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okserver.OkDownload;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.CameraHelper;
import com.daldaria.beifen.util.FileUtil;
import com.daldaria.beifen.util.PermissionConstants;
import com.daldaria.beifen.util.UpdateChecker;
import com.daldaria.beifen.view.popupwindow.PicRecoverPopupWindow;
import com.hjq.toast.ToastUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

/**
 * 设置页 
 */
public class SettingActivity extends BaseActivityForPrivacy {

    /**
     * Row containers, each given exactly one job in onClickListener(); findById() must assign them
     * first or setting the listeners throws a NullPointerException.
     */
    private RelativeLayout rlAppName, rlSound, rlSkin, rlClearCache, rlDelPic, rlCheckUpdate, rlOurWebsite, rlUserRule,
            rlPrivacyRule, rlAdvice, rlRate, rlShare, rlLogout, rlShoot, rlSecret, rlRecover;

    /**
     * Labels painted from preferences or computed values: sound name, chosen skin colour, version
     * and total storage size.
     */
    private TextView soundText, skinColorView, versionText, cacheSizeText;

    private ImageView picDelImage, appNameBadge, shootImage;

    /**
     * In-memory copy of the "is_del_pic" preference; every change is written back with commit()
     * and followed by refreshPicDelImage(), so memory, disk and the switch image stay in step.
     */
    private boolean isDelPic;

    /**
     * In-memory copy of "is_open_shoot", kept in step with disk and the switch image the same way
     * as isDelPic.
     */
    private boolean isOpenShoot;
    /**
     * Held in a field so the option listener handed to the popup's own constructor can reach the
     * popup and dismiss it when an option is tapped.
     */
    private PicRecoverPopupWindow popupWindow;
    /**
     * Text sent as EXTRA_TEXT by the share row, built once in onCreate from the launching intent's
     * extras.
     */
    private String shareSubject;

    /**
     * Shared between the permission callback that shows the loading dialog and the main-thread
     * runnable that dismisses it after clearing finishes.
     */
    private Dialog progressDialog;
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Both flags default to false, so on first launch both switches show as off.
        isDelPic = mPreferences.getBoolean("is_del_pic", false);
        isOpenShoot = mPreferences.getBoolean("is_open_shoot", false);
        shareSubject = getIntent().getStringExtra("ShareSubject");
        shareUrl = getIntent().getStringExtra("ShareUrl");
        // With a subject extra, the subject and URL are joined by two spaces, e.g. "Album" and "u"
        // give "Album  u"; with a null or empty subject, a fixed default text is used and the URL
        // extra is ignored.
        if (!TextUtils.isEmpty(shareSubject)) {

            shareSubject = shareSubject + "  " + shareUrl;

        } else {
            shareSubject = "小明私密相册 - 伪装成计算器的私人云盘";
        }
        // Order matters: the refresh methods below write into views that findById() looks up, and
        // the listeners need the rows assigned.
        findById();

        refreshPicDelImage();

        onClickListener();

        refreshSoundType();

        applySkinColor();

        refreshShootImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void applySkinColor() {
        // Falls back to the theme's primary colour until a skin has been chosen and stored under
        // "skinSelectColor".
        int color = mPreferences.getInt("skinSelectColor", getResources().getColor(R.color.colorPrimary));
        skinColorView.setBackgroundColor(color);
    }

    private void refreshSoundType() {
        // Defaults to 1, the crisp sound, when nothing is stored; a value outside 0 to 7 leaves
        // the label's existing text untouched.
        int type = mPreferences.getInt("soundType", 1);

        // Each stored index maps to one string resource, shown in brackets, e.g. 0 becomes "("
        // plus the mute string plus ")".
        if (type == 0) {
            soundText.setText("(" + getResources().getString(R.string.sound_mute) + ")");
        } else if (type == 1) {
            soundText.setText("(" + getResources().getString(R.string.sound_crisp) + ")");
        } else if (type == 2) {
            soundText.setText("(" + getResources().getString(R.string.sound_button) + ")");
        } else if (type == 3) {
            soundText.setText("(" + getResources().getString(R.string.sound_puff) + ")");
        } else if (type == 4) {
            soundText.setText("(" + getResources().getString(R.string.sound_puff_fast) + ")");
        } else if (type == 5) {
            soundText.setText("(" + getResources().getString(R.string.sound_calculator) + ")");
        } else if (type == 6) {
            soundText.setText("(" + getResources().getString(R.string.sound_tap) + ")");
        } else if (type == 7) {
            soundText.setText("(" + getResources().getString(R.string.sound_click) + ")");
        }

    }

    private void refreshPicDelImage() {
        if (isDelPic) {
            picDelImage.setImageResource(R.drawable.switch_del_pic_on);
        } else {
            picDelImage.setImageResource(R.drawable.switch_del_pic_off);
        }
    }

    private void findById() {
        // toolbar_title and toolbar_iv_left come from the base activity; the left icon is made
        // visible so it can act as a back button.
        toolbar_title.setText(R.string.title_setting);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        rlAppName = (RelativeLayout) findViewById(R.id.rl_app_name);
        rlSound = (RelativeLayout) findViewById(R.id.rl_sound);
        rlSkin = (RelativeLayout) findViewById(R.id.rl_skin);
        rlClearCache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        rlDelPic = (RelativeLayout) findViewById(R.id.rl_delete_pic);
        rlCheckUpdate = (RelativeLayout) findViewById(R.id.rl_check_update);
        rlOurWebsite = (RelativeLayout) findViewById(R.id.rl_our_website);
        rlUserRule = (RelativeLayout) findViewById(R.id.rl_user_rule);
        rlPrivacyRule = (RelativeLayout) findViewById(R.id.rl_privacy_rule);
        rlAdvice = (RelativeLayout) findViewById(R.id.rl_advice);
        rlRate = (RelativeLayout) findViewById(R.id.rl_rate);
        rlShare = (RelativeLayout) findViewById(R.id.rl_share);
        rlLogout = (RelativeLayout) findViewById(R.id.rl_logout);
        rlShoot = (RelativeLayout) findViewById(R.id.rl_shoot);
        rlSecret = (RelativeLayout) findViewById(R.id.rl_secret);
        rlRecover = (RelativeLayout) findViewById(R.id.rl_recover);
        soundText = (TextView) findViewById(R.id.sound_text);
        skinColorView = (TextView) findViewById(R.id.skinColorView);
        versionText = (TextView) findViewById(R.id.version_text);
        cacheSizeText = (TextView) findViewById(R.id.cache_size_text);
        picDelImage = (ImageView) findViewById(R.id.pic_del_image);
        appNameBadge = (ImageView) findViewById(R.id.app_name_badge);
        shootImage = (ImageView) findViewById(R.id.shoot_image);

        // The version name is shown with a "V" prefix, e.g. "1.2" is shown as "V1.2".
        String version = AppUtils.getVersionName(mContext);
        versionText.setText("V" + version);
        // The storage size is measured only here, once per creation of the screen; after a clear,
        // the label is blanked instead of being measured again.
        refreshCacheSize();

        // The badge stays visible until "change_app_click" is true; the rename row's click hides
        // it for this screen only, without writing the preference.
        if (!mPreferences.getBoolean("change_app_click", false)) {
            appNameBadge.setVisibility(View.VISIBLE);
        } else {
            appNameBadge.setVisibility(View.GONE);
        }
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 模拟返回键，交给 onKeyDown() 处理
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                // Routes the toolbar arrow through onKeyDown so it follows the same back handling
                // as the hardware key, including any handling a superclass adds.
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);

            }
        });

        // 更改软件名称点击监听
        rlAppName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ChangeAppnameActivity.class);
                startActivity(intent);

                // 隐藏小气泡图标
                appNameBadge.setVisibility(View.GONE);
            }
        });

        // 选择提示音
        rlSound.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SoundSelectActivity.class);
                // Code 108 is matched in onActivityResult to refresh the sound label.
                startActivityForResult(intent, 108);
            }
        });

        // 选择皮肤色调
        rlSkin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SkinSelectActivity.class);
                // Code 109 is matched in onActivityResult to repaint the skin colour.
                startActivityForResult(intent, 109);
            }
        });

        // 检查版本更新点击监听
        rlCheckUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new UpdateChecker(true, mContext).checkUpdate();
            }
        });

        // 清除缓存所有数据点击监听
        rlClearCache.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearCacheDialog();
            }
        });

        // 要不要删除图片点击监听
        rlDelPic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning the option on needs confirmation through showDelPicDialog(); turning it
                // off takes effect at once with no dialog.
                if (!isDelPic) {
                    showDelPicDialog();
                } else {
                    isDelPic = false;
                    // commit() writes synchronously, so the preference is on disk before the
                    // switch image changes.
                    mPreferences.edit().putBoolean("is_del_pic", isDelPic).commit();
                    refreshPicDelImage();
                }
            }
        });

        // 软件官网点击监听
        rlOurWebsite.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                // The page address is passed to WebViewActivity under the "intent_url" extra key,
                // the same key the two rule rows use.
                intent.putExtra("intent_url", "http://app.example/our.html");
                startActivity(intent);
            }
        });

        // 用户协议规则
        rlUserRule.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/rule_yh.html");
                startActivity(intent);
            }
        });

        // 隐私条款规则
        rlPrivacyRule.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app.example/rule_ys.html");
                startActivity(intent);
            }
        });

        // 意见反馈点击监听
        rlAdvice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AdviceActivity.class);
                intent.putExtra("intent_type", 1);
                startActivity(intent);
            }
        });

        // 给我们打分
        rlRate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme opens this app's own store listing, built from
                    // getPackageName().
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Launching with no app that handles the URI throws, and the catch below
                    // swallows it, so the tap then only logs a stack trace.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 分享
        rlShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Plain-text share routed through a system chooser; the subject comes from
                // resources and the body from shareSubject.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_chooser_title)));
            }
        });

        // 检测更新
        rlCheckUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 手工点击检测更新
                new UpdateChecker(true, mContext).checkUpdate();
            }
        });

        // 退出软件账号点击监听
        rlLogout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // 图片找回
        rlRecover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A fresh popup is built on every tap; its listener dismisses the popup first,
                // then starts PicRecoverActivity with intent_type 0 or 1 depending on which row
                // was tapped, and any other id starts nothing.
                popupWindow = new PicRecoverPopupWindow(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        Intent intent = new Intent();
                        switch (view.getId()) {
                        // 恢复删除的照片
                        case R.id.rl_recover_del_pic:
                            intent.setClass(mContext, PicRecoverActivity.class);
                            intent.putExtra("intent_type", 0);
                            startActivity(intent);
                            break;
                        // 找回被删除项目
                        case R.id.rl_recover_del_pro:
                            intent.setClass(mContext, PicRecoverActivity.class);
                            intent.putExtra("intent_type", 1);
                            startActivity(intent);
                            break;
                        }
                    }
                });
                // Shown at the bottom centre of the window, with the tapped row as the anchor
                // needed to reach the window.
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // 私密操作
        rlSecret.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SecretOperationActivity.class);
                startActivity(intent);
            }
        });

        rlShoot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 需要关闭
                if (isOpenShoot) {
                    // Switching off needs no permission, so the flag is cleared, stored and
                    // repainted straight away.
                    isOpenShoot = false;
                    mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                    refreshShootImage();
                } else {
                    // 开启小间谍需要拍照和录音权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later, camera and microphone must be granted at runtime;
                        // the flag becomes true only in onGranted, and a denial stores false, so
                        // the switch is never on without both permissions.
                        AcpOptions options = new AcpOptions.Builder().setPermissions(Manifest.permission.CAMERA
                                , Manifest.permission.RECORD_AUDIO)
                                .setRationalMessage(mContext.getString(R.string.permission_rationale_shoot))
                                .setDeniedMessage(mContext.getString(R.string.permission_denied_shoot)).build();

                        Acp.getInstance(mContext).request(options, new AcpListener() {

                            @Override
                            public void onGranted() {

                                isOpenShoot = true;
                                mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                                refreshShootImage();

                                // The tip dialog is shown only after the option has actually been
                                // turned on and saved.
                                showShootTipDialog();
                            }

                            @Override
                            public void onDenied(List<String> permissions) {

                                isOpenShoot = false;
                                mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                                refreshShootImage();
                            }
                        });
                    } else {
                        // Below API 23, permissions come with the install, so the camera is
                        // checked by opening and releasing it, directly and through CameraHelper;
                        // any exception leaves the option off.
                        try {
                            Camera c = Camera.open();
                            c.release();
                            CameraHelper helper = CameraHelper.getInstance();
                            helper.openCamera();
                            helper.releaseCamera();
                            isOpenShoot = true;
                        } catch (Exception e) {
                            isOpenShoot = false;
                        }
                        // Saved in both outcomes, so a failed camera check also writes false and
                        // repaints the switch.
                        mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                        refreshShootImage();

                        if (isOpenShoot) {
                            showShootTipDialog();
                        }
                    }
                }
            }
        });
    }

    /**
     * 计算出所有缓存、文件、图片等的大小并在UI中显示
     */
    private void refreshCacheSize() {
        // Running total in bytes of the internal files and cache folders, plus the external ones
        // when storage is mounted.
        long size = 0;
        File filesDir = mContext.getFilesDir();
        File cacheDir = mContext.getCacheDir();
        size += FileUtil.getFolderSize(filesDir);
        size += FileUtil.getFolderSize(cacheDir);

        // 判断外存卡是否挂载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External folders are counted only when storage is mounted, mirroring the checks in
            // clearExternalCache and clearExternalFiles.
            File externalCacheDir = mContext.getExternalCacheDir();
            File externalFilesDir = mContext.getExternalFilesDir(null);
            size += FileUtil.getFolderSize(externalCacheDir);
            size += FileUtil.getFolderSize(externalFilesDir);
        }

        // A total of zero shows an empty label rather than a formatted "0"; the clear-data path
        // sets the same empty label when it finishes.
        if (size > 0) {
            String cacheSize = FileUtil.formatSize(size);
            cacheSizeText.setText(cacheSize);
        } else {
            cacheSizeText.setText("");
        }
    }

    private void showClearCacheDialog() {

        AlertDialog.Builder dialog = AppUtils.createDialogBuilder(mContext);
        dialog.setMessage(R.string.clear_cache_confirm).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm dialog is closed before the permission request so the
                        // request's own prompts are not stacked under it.
                        dialog.dismiss();
                        // Storage permission is requested before any deletion; on denial the empty
                        // onDenied means nothing is cleared and nothing is shown.
                        AcpOptions options = new AcpOptions.Builder().setPermissions(PermissionConstants.STORAGE)
                                .setRationalMessage(mContext.getString(R.string.permission_rationale_clear_cache))
                                .setDeniedMessage(mContext.getString(R.string.permission_denied_clear_cache)).build();
                        Acp.getInstance(mContext).request(options, new AcpListener() {
                            @Override
                            public void onGranted() {
                                // The loading dialog is shown on the main thread before the worker
                                // starts, so it is already on screen while files are deleted.
                                progressDialog = AppUtils.showLoadingDialog(mContext);
                                // Deleting folders and database rows runs off the main thread;
                                // every view change waits for runOnUiThread below.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearAllData();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtils.dismissDialog(progressDialog, SettingActivity.this);
                                                ToastUtils.show(R.string.clear_cache_success);
                                                // The size label is blanked instead of re-measured,
                                                // matching how refreshCacheSize shows a total of
                                                // zero.
                                                cacheSizeText.setText("");
                                            }
                                        });
                                    }
                                }).start();
                            }

                            @Override
                            public void onDenied(List<String> permissions) {
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);

        dialog.create().show();
    }

    private void showDelPicDialog() {

        AlertDialog.Builder dialog = AppUtils.createDialogBuilder(mContext);
        dialog.setMessage(R.string.del_pic_confirm).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button turns the option on; Cancel leaves isDelPic false and
                        // the preference unchanged.
                        dialog.dismiss();

                        isDelPic = true;

                        mPreferences.edit().putBoolean("is_del_pic", isDelPic).commit();
                        refreshPicDelImage();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);

        dialog.create().show();
    }

    /**
     * 显示退出账号提示窗口
     */
    private void showLogoutDialog() {

        AlertDialog.Builder dialog = AppUtils.createDialogBuilder(mContext);
        dialog.setMessage(R.string.logout_confirm).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Credentials are blanked rather than removed, so later reads of these
                        // keys get an empty string, not their default value.
                        dialog.dismiss();

                        // 清掉用户名，密码，去掉登录提醒等操作
                        SharedPreferences.Editor editor = mPreferences.edit();
                        // 用户id
                        editor.putString(Constants.userId, "");
                        // 本地密码
                        editor.putString(Constants.localPwd, "");
                        // 本地伪装密码
                        editor.putString(Constants.localFakePwd, "");
                        editor.commit();

                        // The main tab screen is finished through its static instance when one
                        // exists, so the back stack cannot return to it after logout.
                        if (MainTabActivity.getInstance() != null) {
                            MainTabActivity.getInstance().finish();
                        }

                        // This screen closes before the launcher screen is started, so it is not
                        // left underneath.
                        finish();

                        // 回到启动界面
                        Intent intent = new Intent();
                        // The class name to start is read from "launcher_classname"; with an empty
                        // stored value, no class can be resolved.
                        intent.setClassName(mContext, mPreferences.getString("launcher_classname", ""));
                        // CLEAR_TOP finishes any activities above an existing instance of the
                        // launcher screen in the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);

        dialog.create().show();
    }

    private void showShootTipDialog() {

        AlertDialog.Builder dialog = AppUtils.createDialogBuilder(mContext);
        dialog.setMessage(R.string.shoot_tip_message).setPositiveButton(R.string.shoot_tip_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);

        dialog.create().show();
    }

    /**
     * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     *
     * @param context
     */
    public void clearCacheDir(Context context) {
        // Empties the internal cache folder through AppUtils.clearDir; the context argument picks
        // the folder, while mContext is passed on to clearDir.
        File file = context.getCacheDir();
        AppUtils.clearDir(file, mContext);
    }

    /**
     * 清除本应用内部文件(/data/data/com.xxx.xxx/files)
     *
     * @param context
     */
    public void clearFilesDir(Context context) {
        // Same as clearCacheDir, but for the internal files folder.
        File file = context.getFilesDir();
        AppUtils.clearDir(file, mContext);
    }

    /**
     * 清除外部SDCard缓存(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     *
     * @param context
     */
    public void clearExternalCache(Context context) {
        // 判断外存卡是否挂载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Does nothing when external storage is not mounted, so clearing still finishes on
            // devices without it.
            File file = context.getExternalCacheDir();
            AppUtils.clearDir(file, mContext);
        }
    }

    /**
     * 清除SDCard文件(/mnt/sdcard/android/data/com.xxx.xxx/files)
     *
     * @param context
     */
    public void clearExternalFiles(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Passing null to getExternalFilesDir picks the root of the app's external files
            // folder, not a typed subfolder such as pictures.
            File file = context.getExternalFilesDir(null);
            AppUtils.clearDir(file, mContext);
        }
    }

    /**
     * 清除所有数据
     */
    private void clearAllData() {
        // 清除内部cache中的数据
        clearCacheDir(mContext);
        // 清除内部files中的数据
        clearFilesDir(mContext);
        // 清除外出SDCard中的数据
        clearExternalCache(mContext);
        // 清除外出SDCard files中的数据
        clearExternalFiles(mContext);

        // 删除数据库中 status 为 6 的记录
        LitePal.deleteAll(LoadInfoForDB.class, " status = ?", "6");

        // Clears OkGo's download records and then removes all OkDownload tasks, so neither the
        // stored download list nor the live task list survives.
        DownloadManager.getInstance().clear();

        OkDownload.getInstance().removeAll();

        // Static flag on TransmitActivity, written from the worker thread, that tells that screen
        // to reload its data.
        TransmitActivity.needRefresh = true;
    }

    private void refreshShootImage() {
        // Picks the switch drawable from isOpenShoot; it is called after every change to the flag.
        if (isOpenShoot) {
            shootImage.setImageResource(R.drawable.switch_shoot_on);
        } else {
            shootImage.setImageResource(R.drawable.switch_shoot_off);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match those used in onClickListener: 108 for the sound picker and 109 for
        // the skin picker; any other result is ignored, as is one that is not RESULT_OK.
        switch (requestCode) {
        case 108:
            if (resultCode == RESULT_OK) {
                refreshSoundType();
            }
            break;
        case 109:
            if (resultCode == RESULT_OK) {
                applySkinColor();
            }
            break;
        }
    }

}
